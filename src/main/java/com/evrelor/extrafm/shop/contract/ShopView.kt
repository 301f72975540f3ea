/*
 * Callbacks a shop screen implements to report credit purchase outcomes and to reload or show an
 * empty-data view.
 */
package com.evrelor.extrafm.shop.contract

import com.evrelor.extrafm.root.contract.BaseScreen
import com.evrelor.extrafm.root.contract.HardwareButtons

interface ShopView : BaseScreen, HardwareButtons {
    fun onCreditPurchaseSuccess(amount: Int)
    fun onCreditPurchaseFailure(reason: String, amount: Int)
    fun notifyDataReload()
    fun toggleNoDataView(show: Boolean)
}
