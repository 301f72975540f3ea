/*
 * Marks a screen contract that combines BaseScreen and HardwareButtons without adding members of
 * its own.
 */
package com.evrelor.extrafm.contact.contract

import com.evrelor.extrafm.root.contract.BaseScreen
import com.evrelor.extrafm.root.contract.HardwareButtons

interface ContactView : BaseScreen, HardwareButtons {
}
