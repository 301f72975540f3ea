/*
 * Asks the user to confirm buying one shop item and, on confirmation, posts the purchase to the
 * server while a progress bar shows. The cancel button dismisses the dialog. The confirm button
 * builds a JSON body with the item id and hands the request and this dialog to ServerUpdateUser.
 * The result comes back through onUpdateComplete, which hides the progress bar and then either
 * closes the dialog or shows a failure toast.
 */
package com.evrelor.extrafm.shop

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.google.gson.JsonObject
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.toast
import com.evrelor.extrafm.profile.ServerUpdateUser
import com.evrelor.extrafm.profile.contract.UserUpdate
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.ShopGroupDto

import java.lang.ref.WeakReference

class PurchaseItemDialog(activity: Activity, private val mShopItem: ShopGroupDto): Dialog(activity), View.OnClickListener, UserUpdate.UpdateCallback {

    /**
     * Key under which the item id is sent in the purchase request body.
     */
    private val mPropertyShopItemId = "shop_item_id"

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_shop_purchase_dialog)

        findViewById<Button>(R.id.buttonCancelShopItemPurchase).setOnClickListener(this)
        findViewById<Button>(R.id.buttonConfirmShopItemPurchase).setOnClickListener(this)

        val textView = findViewById<TextView>(R.id.textViewShopItemPurchaseMessage)
        // The format string receives the price first and the name second, in that order. If
        // context is null, the text view is given null.
        val stringToDisplay = context?.resources?.getString(R.string.shop_dialog_item_purchase_message, mShopItem.price, mShopItem.name)
        textView.text = stringToDisplay
    }

    override fun onClick(v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // Finds which button was clicked by comparing the view with the buttons looked up from the
        // layout. Any other view falls through, and only the haptic fires.
        when(v) {
            findViewById<Button>(R.id.buttonCancelShopItemPurchase) -> dismiss()
            findViewById<Button>(R.id.buttonConfirmShopItemPurchase) -> attemptToPurchaseShopItem()
        }
    }

    private fun attemptToPurchaseShopItem() {
        showProgress()
        val jsonObject = JsonObject()
        jsonObject.addProperty(mPropertyShopItemId, mShopItem.id)

        // The auth string passed to postPurchase is authKeyType and authKey joined by one space.
        // The dialog is handed over only through a WeakReference, as the UpdateCallback whose
        // onUpdateComplete receives the result.
        ServerUpdateUser(
            ApiService.apiService.postPurchase(jsonObject, ExtraDataService.user.authKeyType + " " + ExtraDataService.user.authKey),
            WeakReference(this)
        ).purchaseShopItem(mShopItem.id)
    }

    private fun showProgress() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBarShopItemPurchase)
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBarShopItemPurchase)
        progressBar.visibility = View.GONE
    }

    override fun onUpdateComplete(result: Int) {
        hideProgress()
        // Only REQUEST_OK closes the dialog. Any other code leaves it open, so the user can
        // confirm again or cancel.
        if (result == ExtraDataService.REQUEST_OK) {
            dismiss()
        } else {
            context?.toast(R.string.toast_shop_item_purchase_fail)
        }
    }
}
