/*
 * Adds a no-data view toggle to the base screen and hardware-button contracts.
 */
package com.evrelor.extrafm.shows.contract

import com.evrelor.extrafm.root.contract.BaseScreen
import com.evrelor.extrafm.root.contract.HardwareButtons

interface ShowsView : BaseScreen, HardwareButtons{
    fun toggleNoDataView(show: Boolean)
}
