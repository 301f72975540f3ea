/*
 * Fetches the shop catalogue into the shared ExtraDataService lists and tells the view and other
 * listeners when it is ready. loadShop checks the shared shopGroups list first. When it is empty,
 * loadShop enqueues the API request, stores the returned groups and sorts every group's payload
 * items into the tickets, avatars or stickers list by the group's item type. When it is already
 * filled, no request is made and the data is only announced again. The view can be null at any
 * time and is cleared by cleanUp, so every call on it goes through a safe call.
 */
package com.evrelor.extrafm.shop

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrelor.extrafm.extensions.sendSimpleNotification
import com.evrelor.extrafm.profile.contract.UserUpdate
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.root.contract.BasePresenter
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.ShopGroupDto
import com.evrelor.extrafm.shop.contract.ShopView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles all actions of the shop that are not UI oriented
 */
class ShopPresenter(view: ShopView?) : BasePresenter {

    /**
     * A reference to the view
     */
    private var view: ShopView? = view

    private val propertyCredits: String = "credits"

    /**
     * Passes a user update result code to the view's credit purchase callbacks along with the
     * credits field, then resets that field to 0. While the view is null, nothing is reported and
     * the reset is skipped too.
     */
    private var serverCreditUpdateCallback = object : UserUpdate.UpdateCallback {
        var credits = 0
        override fun onUpdateComplete(result: Int) {
            this@ShopPresenter.view?.let {
                // Result codes other than the three constants below report nothing, but credits is
                // still reset.
                when (result) {
                    ExtraDataService.REQUEST_NOT_OK -> it.onCreditPurchaseFailure(result.toString(), credits)
                    ExtraDataService.REQUEST_EXCEPTION -> it.onCreditPurchaseFailure(result.toString(), credits)
                    ExtraDataService.REQUEST_OK -> it.onCreditPurchaseSuccess(credits)
                }
                credits = 0
            }
        }
    }

    /**
     * loads the details of the shop into ExtraDataService:
     * - avatars, stickers and tickets
     *
     * Notifies the ExtraApp broadcast manager
     */
    fun loadShop() {
        // load if the shop was not yet populated
        if (ExtraDataService.shopGroups.isEmpty()) {

            ApiService.apiService
                .getAllShopItems()
                .enqueue(object : Callback<ArrayList<ShopGroupDto>> {

                    override fun onResponse(
                        call:
                        Call<ArrayList<ShopGroupDto>>?,
                        response: Response<ArrayList<ShopGroupDto>>?
                    ) {
                        // A null or unsuccessful response skips both the data handling and the
                        // no-data toggle, yet still reaches the broadcast below.
                        if (response?.isSuccessful == true) {
                            val body = response.body()
                            // A missing body and an empty list are both treated as a failed load.
                            if (!body.isNullOrEmpty()) {

                                view?.toggleNoDataView(false)
                                ExtraDataService.shopGroups.addAll(body)

                                // Walks every group now in shopGroups and converts each payload
                                // item with ShopUtils. Groups whose type matches none of the three
                                // constants add nothing.
                                ExtraDataService.shopGroups.forEach { group ->
                                    group.payload.forEach { item ->
                                        when (group.shop_item_type_id) {
                                            ExtraDataService.SHOP_TYPE_TICKET -> ExtraDataService.tickets.add(ShopUtils.createTicket(item, group))
                                            ExtraDataService.SHOP_TYPE_AVATAR -> {
                                                // the avatar with id 1 is left out
                                                if (ApiService.DEFAULT_AVATAR_ID != item.id) {
                                                    ExtraDataService.avatars.add(ShopUtils.createAvatar(item, group))
                                                }
                                            }
                                            ExtraDataService.SHOP_TYPE_STICKER -> ExtraDataService.stickers.add(ShopUtils.createSticker(item, group))
                                        }
                                    }
                                }
                            } else {

                                FirebaseCrashlytics.getInstance()
                                    .recordException(
                                        RuntimeException(
                                            "failed to load shop, resp:" +
                                                response.raw()
                                        )
                                    )

                                view?.toggleNoDataView(true)
                            }
                        }
                        // Sent after every response, successful or not, so listeners learn that
                        // the request has finished.
                        ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_SHOP_DATA_FETCHED)
                    }

                    // On a transport failure, the throwable is recorded if present and the no-data
                    // view is shown. This path sends no broadcast.
                    override fun onFailure(call: Call<ArrayList<ShopGroupDto>>?, t: Throwable?) {
                        t?.let {
                            FirebaseCrashlytics.getInstance().recordException(it)
                        }
                        view?.toggleNoDataView(true)
                    }
                })
        } else {
            // The groups are already cached, so listeners and the view are told to reload from the
            // shared lists at once.
            ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_SHOP_DATA_FETCHED)
            view?.toggleNoDataView(false)
            view?.notifyDataReload()
        }
    }

    fun storeCreditsThatWereFailedLocallyAndSendUpdateWhenPossible(amount: Int) {
    }

    /**
     * sets the presenters view reference to null
     * @see BasePresenter.cleanUp
     */
    override fun cleanUp() {
        // Callbacks from a request still in flight, and the credit callback, then reach no view,
        // because they only use it through safe calls.
        view = null
    }
}
