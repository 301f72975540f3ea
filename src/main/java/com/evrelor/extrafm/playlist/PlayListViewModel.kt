/*
 * Loads the current playlist and fills the shared shop catalogue, both through queued Retrofit
 * callbacks. loadData starts the two requests side by side. The playlist path shows and hides a
 * spinner through playlistProgressVisibility and publishes a sorted list in mPlaylist for
 * observers. The shop path fills the ExtraDataService collections and then broadcasts
 * INTENT_FILTER_SHOP_DATA_FETCHED. Failures of either request are recorded in Crashlytics and
 * leave earlier data in place.
 */
package com.evrelor.extrafm.playlist

import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrelor.extrafm.extensions.sendSimpleNotification
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.PlayListDto
import com.evrelor.extrafm.services.network.model.ShopGroupDto
import com.evrelor.extrafm.shop.ShopUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlayListViewModel : ViewModel() {

    /**
     * Holds the playlist from the last successful response, sorted by artist and then by title; it
     * stays null until a response succeeds.
     */
    val mPlaylist: MutableLiveData<List<PlayListDto>> = MutableLiveData()

    /**
     * Carries View.VISIBLE or View.GONE for the playlist spinner; every write uses value, so
     * writers must be on the main thread.
     */
    val playlistProgressVisibility: MutableLiveData<Int> = MutableLiveData()

    fun loadData() {
        fetchPlaylist()
        fetchStoreData()
    }

    fun showLoading() { playlistProgressVisibility.value = View.VISIBLE }

    fun hideLoading() { playlistProgressVisibility.value = View.GONE }

    private fun fetchPlaylist() {
        // The spinner shows only when nothing has been loaded yet (null or empty), so a refresh
        // over an existing list stays silent.
        if (mPlaylist.value != null) {
            if (mPlaylist.value!!.isEmpty()) {
                playlistProgressVisibility.value = View.VISIBLE
            }
        } else {
            playlistProgressVisibility.value = View.VISIBLE
        }

        ApiService.apiService.getCurrentPlaylist().enqueue(object : Callback<List<PlayListDto>> {
            override fun onResponse(call: Call<List<PlayListDto>>, response: Response<List<PlayListDto>>) {
                // Hidden before the status is checked, so an error response also ends the loading
                // state.
                playlistProgressVisibility.value = View.GONE
                if (response.isSuccessful) {
                    // A successful response with no body becomes an empty list, which replaces any
                    // earlier playlist.
                    val playlist: List<PlayListDto> = response.body() ?: ArrayList()
                    // Example: entries (B, x), (A, z), (A, y) are published as (A, y), (A, z), (B,
                    // x).
                    mPlaylist.value = playlist.sortedWith(compareBy({ it.artist }, { it.title }))
                } else {
                    // An unsuccessful status leaves mPlaylist unchanged.
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("load playlist request not successful, resp:" + response.raw()))
                }
            }

            override fun onFailure(call: Call<List<PlayListDto>>, t: Throwable) {
                playlistProgressVisibility.value = View.GONE
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })
    }

    private fun fetchStoreData() {
        // The request is skipped while shop groups are already present, so repeated loadData calls
        // fetch the shop only until it has been filled.
        if (ExtraDataService.shopGroups.isEmpty()) {
            ApiService.apiService.getAllShopItems().enqueue(object : Callback<ArrayList<ShopGroupDto>> {
                override fun onResponse(call: Call<ArrayList<ShopGroupDto>>, response: Response<ArrayList<ShopGroupDto>>?) {
                    if (response != null && response.isSuccessful) {
                        val shopList: ArrayList<ShopGroupDto>? = response.body()
                        // A second load answered after the first adds nothing again.
                        if (shopList?.isNotEmpty() == true && ExtraDataService.shopGroups.isEmpty()) {
                            ExtraDataService.shopGroups.addAll(shopList)
                            // Iterates the whole shared list after appending, which holds only
                            // these groups.
                            for (shopGroup in ExtraDataService.shopGroups) {
                                for (item in shopGroup.payload) {
                                    // Each item goes to the list for its group's type; groups with
                                    // any other type id add nothing.
                                    when (shopGroup.shop_item_type_id) {
                                        ExtraDataService.SHOP_TYPE_STICKER -> ExtraDataService.stickers.add(ShopUtils.createSticker(item, shopGroup))
                                        ExtraDataService.SHOP_TYPE_AVATAR -> {
                                            // The item whose id equals
                                            // ApiService.DEFAULT_AVATAR_ID is kept out of the
                                            // avatars list.
                                            if (ApiService.DEFAULT_AVATAR_ID != item.id) {
                                                ExtraDataService.avatars.add(ShopUtils.createAvatar(item, shopGroup))
                                            }
                                        }
                                        ExtraDataService.SHOP_TYPE_TICKET -> ExtraDataService.tickets.add(ShopUtils.createTicket(item, shopGroup))
                                    }
                                }
                            }
                        }
                    } else {
                        FirebaseCrashlytics.getInstance()
                            .recordException(RuntimeException("failed to pre fetch store data, resp:" + response?.raw()))
                    }
                    // Sent after every response, successful or not, so listeners stop waiting on
                    // an error status as well.
                    ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_SHOP_DATA_FETCHED)
                }

                override fun onFailure(call: Call<ArrayList<ShopGroupDto>>, t: Throwable?) {
                    // A transport failure only records the throwable and sends no shop broadcast,
                    // unlike onResponse.
                    t?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                }
            })
        }
    }
}
