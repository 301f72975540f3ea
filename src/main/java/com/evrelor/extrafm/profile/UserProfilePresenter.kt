/*
 * Drives the user profile screen: it fills the shop caches if needed, shows avatar and sticker
 * counts, and sends email and avatar changes to the server. Shop data is fetched into
 * ExtraDataService and split by item type. Updates go through ServerUpdateUser, which calls back
 * onUpdateComplete to clear progress and leave edit mode. Edit mode is tracked here and flipped
 * each time the view calls toggleEditProfile.
 */
package com.evrelor.extrafm.profile

import android.util.Patterns
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.sendSimpleNotification
import com.evrelor.extrafm.profile.contract.UserProfileView
import com.evrelor.extrafm.profile.contract.UserUpdate
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.root.contract.BasePresenter
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.ShopGroupDto
import com.evrelor.extrafm.shop.ShopUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.ref.WeakReference

class UserProfilePresenter(private val userProfileView: UserProfileView) : BasePresenter, UserUpdate.UpdateCallback {

    /**
     * True while the view is in edit mode; flipped on each toggle and set back to true when
     * validation fails.
     */
    private var mIsEditMode = false
    /**
     * JSON keys of the user update body.
     */
    private val mPropertyEmail = "email"
    private val mPropertyAvatar = "avatar_id"

    fun loadUserProfileData() {
        // The network fetch runs only when no shop groups are cached; otherwise the counts come
        // straight from the cache.
        if (ExtraDataService.shopGroups.isEmpty()) {
            ApiService.apiService.getAllShopItems().enqueue(object : Callback<ArrayList<ShopGroupDto>> {
                override fun onFailure(call: Call<ArrayList<ShopGroupDto>>, t: Throwable?) {
                    if (t != null) FirebaseCrashlytics.getInstance().recordException(t)
                }

                override fun onResponse(call: Call<ArrayList<ShopGroupDto>>, response: Response<ArrayList<ShopGroupDto>>?) {
                    if (response?.isSuccessful == true) {
                        // An empty or missing list leaves the caches untouched and skips the UI
                        // refresh, though the broadcast below still fires.
                        if (response.body() != null && response.body()!!.isNotEmpty()) {
                            ExtraDataService.shopGroups.addAll(response.body()!!)
                            ExtraDataService.shopGroups.forEach { g ->
                                g.payload.forEach { i ->
                                    when (g.shop_item_type_id) {
                                        ExtraDataService.SHOP_TYPE_STICKER -> {
                                            ExtraDataService.stickers.add(ShopUtils.createSticker(i, g))
                                        }
                                        ExtraDataService.SHOP_TYPE_AVATAR -> {
                                            // The default avatar is left out of the avatar list,
                                            // so the shown count excludes it.
                                            if (ApiService.DEFAULT_AVATAR_ID != i.id) {
                                                ExtraDataService.avatars.add(ShopUtils.createAvatar(i, g))
                                            }
                                        }
                                        ExtraDataService.SHOP_TYPE_TICKET -> {
                                            ExtraDataService.tickets.add(ShopUtils.createTicket(i, g))
                                        }
                                    }
                                }
                            }
                            loadDataToUI()
                        }
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(RuntimeException("failed to load user profile data, resp:${response?.raw()}"))
                    }
                    // Sent after every response, successful or not, but not from onFailure.
                    ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_SHOP_DATA_FETCHED)
                }

            })
        } else {
            loadDataToUI()
        }
    }

    private fun loadDataToUI() {
        userProfileView.setOwnedAvatars(ExtraDataService.avatars.size)
        userProfileView.setOwnedStickers(ExtraDataService.stickers.size)
        userProfileView.setupProfileItemRecyclers()
    }

    fun avatarSelected(avatarId: Int) {
        when {
            // Selecting the current avatar sends nothing and shows no progress.
            avatarId != ExtraDataService.user.avatarId -> {
                val jo = JsonObject()
                jo.addProperty(mPropertyAvatar, avatarId)
                userProfileView.showProgress()
                // The auth header joins type and key with a space, so type T and key K give "T K".
                ServerUpdateUser(ApiService.apiService.postUserUpdate(jo, "${ExtraDataService.user.authKeyType} ${ExtraDataService.user.authKey}"), WeakReference(this)).performAvatarUpdate()
            }
        }
    }

    fun toggleEditProfile() {
        mIsEditMode = !mIsEditMode
        // Entering edit mode only updates the view; leaving it validates the typed email and saves
        // it.
        if (mIsEditMode) {
            userProfileView.enterEditProfile()
        } else {
            val email = userProfileView.getUserEmail()
            when {
                // If validation fails, the view stays in edit mode and so does the mode, so the
                // next toggle saves again.
                email.isBlank() -> {
                    mIsEditMode = true
                    userProfileView.showMessage(R.string.toast_profile_missing_email)
                }
                !isEmailValid(email) -> {
                    mIsEditMode = true
                    userProfileView.showMessage(R.string.toast_profile_invalid_email)
                }
                else -> {
                    val jo = JsonObject()
                    jo.addProperty(mPropertyEmail, email)
                    userProfileView.showProgress()
                    // Edit mode is already off here; the view leaves edit mode in onUpdateComplete
                    // once the server answers.
                    ServerUpdateUser(ApiService.apiService.postUserUpdate(jo, "${ExtraDataService.user.authKeyType} ${ExtraDataService.user.authKey}"), WeakReference(this)).performEmailUpdate()
                }
            }
        }
    }

    fun logoutUser() {
        ExtraApp.forceUserLogout()
        userProfileView.showLogin()
    }


    private fun isEmailValid(email: CharSequence): Boolean {
        // The whole string must match Android's email address pattern, not just part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Shared by email and avatar updates, so both hide progress and exit edit profile whatever the
     * result; only a non-OK result shows a message.
     */
    override fun onUpdateComplete(result: Int) {
        userProfileView.hideProgress()
        userProfileView.exitEditProfile()
        if (result != ExtraDataService.REQUEST_OK) {
            userProfileView.showMessage(R.string.toast_profile_update_failed)
        }
    }

    override fun cleanUp() {
        TODO("not implemented")
    }
}
