/*
 * Adds a way to show or hide a no-data view to the base screen and hardware-button contracts.
 */
package com.evrelor.extrafm.news.contract

import com.evrelor.extrafm.root.contract.BaseScreen
import com.evrelor.extrafm.root.contract.HardwareButtons

interface NewsView : BaseScreen, HardwareButtons {
    fun toggleNoDataView(show: Boolean)
}
