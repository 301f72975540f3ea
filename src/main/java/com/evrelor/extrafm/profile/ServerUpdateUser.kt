/*
 * Sends one prepared server request per user action (email, password, credits, shop purchase,
 * avatar) and, on a successful reply, copies the returned fields into the local database and into
 * the shared ExtraDataService.user. Each method takes the same path: it clones the stored call,
 * enqueues it, branches on the response, then reports a result code to the weakly held callback.
 * Local writes run in a new IO coroutine and end with a user-updated broadcast on the main thread.
 * The callback is told the result right away, so it can fire before the stored data changes.
 */
package com.evrelor.extrafm.profile

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrelor.extrafm.extensions.sendSimpleNotification
import com.evrelor.extrafm.profile.contract.UserUpdate
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.model.UserDto
import com.evrelor.extrafm.services.util.Crypto
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Result codes passed to onUpdateComplete: 0 = success, 1 = unsuccessful response, 2 = request failed
class ServerUpdateUser(private val updateCall: Call<UserDto>, private var callback: WeakReference<UserUpdate.UpdateCallback>?) : UserUpdate {

    override fun performEmailUpdate() {
        // A Retrofit Call can be executed only once, so each method enqueues a clone, which lets
        // this instance run any of its methods repeatedly.
        val call = updateCall.clone()
        call.enqueue(object : Callback<UserDto> {
            // The check below treats a null response like a non-2xx reply, because
            // null?.isSuccessful gives null and null == true is false. For example, a 404 reply
            // and a null response both take the else branch and report REQUEST_NOT_OK.
            override fun onResponse(call: Call<UserDto>, response: Response<UserDto>?) {
                if (response?.isSuccessful == true)
                {
                    // A successful reply with an empty body skips every local write and broadcast,
                    // yet REQUEST_OK is still reported below.
                    response.body()?.let {
                        // The scope is created for this reply and not kept, so nothing cancels the
                        // database write if the caller goes away.
                        CoroutineScope(Dispatchers.IO).launch {
                            ExtraApp.extraDb.userDao().updateEmail(it.id, it.email)
                            // ExtraDataService.user is replaced with a copy rather than
                            // mutated, so readers holding the previous instance keep a
                            // consistent snapshot. Copy and write are one step, so updates
                            // finishing together do not drop each other's fields.
                            synchronized(ExtraDataService) { ExtraDataService.user = ExtraDataService.user.copy(email = it.email) }

                            // The broadcast goes out on Main only after both the database row and
                            // ExtraDataService.user hold the new email.
                            withContext(Dispatchers.Main){
                                ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_USER_UPDATED)
                            }
                        }
                    }

                    // This runs without waiting for the coroutine above, so a callback that reads
                    // ExtraDataService.user here may still see old values.
                    // INTENT_FILTER_USER_UPDATED marks when they are stored. If the WeakReference
                    // has been cleared, the result is dropped silently.
                    callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_OK)
                }
                else {
                    // The message includes the raw HTTP response description, and it reads "null"
                    // when there is no response.
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("email update not successful ${response?.raw()}"))
                    callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_NOT_OK)
                }
            }

            // This is reached when no HTTP response was produced at all, for example after a
            // network error or a cancelled call.
            override fun onFailure(call: Call<UserDto>, t: Throwable?) {
                t?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_EXCEPTION)
            }
        })
    }

    /**
     * newPassword is not sent here: the request is whatever updateCall was built with. newPassword
     * only refreshes the locally stored password once the server accepts.
     */
    override fun performPasswordUpdate(newPassword: String) {
        val call = updateCall.clone()
        call.enqueue(object : Callback<UserDto> {
            override fun onResponse(call: Call<UserDto>, response: Response<UserDto>?) {
                if (response?.isSuccessful == true)
                {
                    response.body()?.let {
                        CoroutineScope(Dispatchers.IO).launch {
                            // Both the database and the in-memory user receive the encrypted form
                            // of the password, never the plain text.
                            ExtraApp.extraDb.userDao().updatePassword(it.id, Crypto.encrypt(newPassword))
                            synchronized(ExtraDataService) { ExtraDataService.user = ExtraDataService.user.copy(password = Crypto.encrypt(newPassword)) }

                            withContext(Dispatchers.Main){
                                ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_USER_UPDATED)
                            }
                        }
                    }

                    callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_OK)
                }
                else
                {
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("password update not successful ${response?.raw()}"))
                    callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_NOT_OK)
                }
            }

            override fun onFailure(call: Call<UserDto>, t: Throwable?) {
                callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_EXCEPTION)
                t?.let { FirebaseCrashlytics.getInstance().recordException(it) }
            }
        })
    }

    override fun updateCredits() {
        val call = updateCall.clone()
        call.enqueue(object : Callback<UserDto> {
            override fun onResponse(call: Call<UserDto>, response: Response<UserDto>?) {
                if (response?.isSuccessful == true)
                {
                    response.body()?.let {
                        CoroutineScope(Dispatchers.IO).launch {
                            // Both DAO updates finish before the shared user is replaced and the
                            // broadcast is sent.
                            ExtraApp.extraDb.userDao().updateUserCredits(it.id, it.credits, it.total_credits)
                            ExtraApp.extraDb.userDao().updateUserLevel(it.id, it.level.value, it.level.name, it.level.start_amount, it.level.end_amount)
                            // All six credit and level fields land in one new user object, so a
                            // reader gets either the old set or the new set, never new credits
                            // with an old level range.
                            synchronized(ExtraDataService) { ExtraDataService.user = ExtraDataService.user.copy(creditsCurrent = it.credits, creditsTotal = it.total_credits, levelId = it.level.value, levelName = it.level.name, levelStart = it.level.start_amount, levelFinish = it.level.end_amount) }

                            withContext(Dispatchers.Main){
                                ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_USER_UPDATED)
                            }
                        }
                    }

                    callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_OK)
                }
                else
                {
                    callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_NOT_OK)
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("credit update not successful ${response?.raw()}"))
                }
            }

            override fun onFailure(call: Call<UserDto>, t: Throwable?) {
                callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_EXCEPTION)
                t?.let { FirebaseCrashlytics.getInstance().recordException(it) }
            }
        })
    }

    /**
     * id names the item being bought; the server reply supplies the remaining credit balance, not
     * the ownership list.
     */
    override fun purchaseShopItem(id: Int) {
        val call = updateCall.clone()
        call.enqueue(object : Callback<UserDto> {
            override fun onResponse(call: Call<UserDto>, response: Response<UserDto>?) {
                if (response?.isSuccessful == true)
                {
                    response.body()?.let {
                        // Ownership is recorded on the callback thread before the IO coroutine
                        // starts, so listeners of the purchase broadcast see the item as owned
                        // while credits are still being updated.
                        ExtraDataService.userOwnedItems.add(id)
                        ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_SHOP_ITEM_PURCHASED)

                        CoroutineScope(Dispatchers.IO).launch {
                            // Only the current credits change on a purchase; the total credits and
                            // the level stay as they were locally.
                            ExtraApp.extraDb.userDao().updateCurrentCredits(it.id, it.credits)
                            synchronized(ExtraDataService) { ExtraDataService.user = ExtraDataService.user.copy(creditsCurrent = it.credits) }

                            withContext(Dispatchers.Main){
                                ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_USER_UPDATED)
                            }
                        }
                    }

                    callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_OK)
                }
                else
                {
                    callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_NOT_OK)
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("purchase update not successful ${response?.raw()}"))
                }
            }

            override fun onFailure(call: Call<UserDto>, t: Throwable?) {
                callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_EXCEPTION)
                t?.let { FirebaseCrashlytics.getInstance().recordException(it) }
            }
        })
    }

    /**
     * The avatar values come from the server reply rather than from an argument, so the chosen
     * avatar must already be set in updateCall.
     */
    override fun performAvatarUpdate() {
        val call = updateCall.clone()
        call.enqueue(object : Callback<UserDto> {
            override fun onResponse(call: Call<UserDto>, response: Response<UserDto>?) {
                if (response?.isSuccessful == true)
                {
                    response.body()?.let {
                        CoroutineScope(Dispatchers.IO).launch {
                            // The three avatar fields are written here and copied into the user
                            // below as one group, so both stores hold the same avatar.
                            ExtraApp.extraDb.userDao().updateAvatar(it.id, it.avatar.id, it.avatar.shop_item_id, it.avatar.full_url)
                            synchronized(ExtraDataService) { ExtraDataService.user = ExtraDataService.user.copy(avatarId = it.avatar.id, avatarShopItemId = it.avatar.shop_item_id, avatarUrl = it.avatar.full_url) }

                            withContext(Dispatchers.Main){
                                ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_USER_UPDATED)
                            }
                        }
                    }

                    callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_OK)
                } else {
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("avatar update not successful ${response?.raw()}"))
                    callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_NOT_OK)
                }
            }

            // Here the Throwable itself is recorded, unlike the non-success branch, which wraps
            // the raw response in a RuntimeException. A null Throwable is skipped, but
            // REQUEST_EXCEPTION is still reported.
            override fun onFailure(call: Call<UserDto>, t: Throwable?) {
                t?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                callback?.get()?.onUpdateComplete(ExtraDataService.REQUEST_EXCEPTION)
            }
        })
    }
}
