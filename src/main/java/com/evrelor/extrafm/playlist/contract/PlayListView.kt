/*
 * Screen contract joining BaseScreen and HardwareButtons, adding a toggle for the no-data view.
 */
package com.evrelor.extrafm.playlist.contract

import com.evrelor.extrafm.root.contract.BaseScreen
import com.evrelor.extrafm.root.contract.HardwareButtons

interface PlayListView : BaseScreen, HardwareButtons {

    fun toggleNoDataView(show: Boolean)
}
