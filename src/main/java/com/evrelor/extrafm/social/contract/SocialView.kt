/*
 * Adds a no-data view toggle to the base screen and hardware-button contracts.
 */
package com.evrelor.extrafm.social.contract

import com.evrelor.extrafm.root.contract.BaseScreen
import com.evrelor.extrafm.root.contract.HardwareButtons

interface SocialView : BaseScreen, HardwareButtons{
    fun toggleNoDataView(show: Boolean)
}
