/*
 * Logs a user in with an email and password and, on success, stores the returned account locally.
 * performLogin waits on the request and turns the outcome into an ExtraDataService status code.
 * Only a 200 with an auth body reaches loginUser, which saves the user, marks it as logged in and
 * broadcasts the change.
 */
package com.evrelor.extrafm.profile

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrelor.extrafm.database.model.UserDb
import com.evrelor.extrafm.extensions.sendSimpleNotification
import com.evrelor.extrafm.profile.contract.LogInInteractor
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.UserAuthDto
import com.evrelor.extrafm.services.util.Crypto

class ServerLogIn(
    private val mEmail: String,
    private val mPassword: String)
    : LogInInteractor {

    /**
     * Any exception is recorded and reported as REQUEST_EXCEPTION, whether it comes from the
     * request, the body parsing or the local save inside loginUser.
     */
    override fun performLogin(): Int {
        // The password goes to the server as given; only this encrypted form is kept in the local
        // user row.
        val encryptedPassword = Crypto.encrypt(mPassword)
        val call = ApiService.apiService.postLogin(mEmail, mPassword)
        return try {
            // execute runs synchronously, so the calling thread waits for the server.
            val resp = call.execute()
            when {
                // A 200 without a body falls through to REQUEST_NOT_OK.
                resp.code() == 200 && resp.body() is UserAuthDto -> {
                    loginUser(resp.body()!!, encryptedPassword)
                    ExtraDataService.REQUEST_OK
                }
                resp.code() == 403 -> ExtraDataService.REQUEST_NOT_VERIFIED
                else -> ExtraDataService.REQUEST_NOT_OK
            }
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ExtraDataService.REQUEST_EXCEPTION
        }
    }

    private fun loginUser(userAuthDto: UserAuthDto, encryptedPassword: String) {
        val userDb = UserDb(
            userAuthDto.user.id.toLong(),
            userAuthDto.user.first_name,
            userAuthDto.user.last_name,
            userAuthDto.user.nickname,
            encryptedPassword,
            userAuthDto.access_token,
            userAuthDto.token_type,
            userAuthDto.expires_in,
            userAuthDto.user.email,
            userAuthDto.user.avatar.id,
            userAuthDto.user.avatar.shop_item_id,
            userAuthDto.user.avatar.full_url,
            userAuthDto.user.level.value,
            userAuthDto.user.level.name,
            userAuthDto.user.level.start_amount,
            userAuthDto.user.level.end_amount,
            userAuthDto.user.credits,
            userAuthDto.user.total_credits
        )

        ExtraApp.firebaseAnalytics.setUserId(userAuthDto.user.id.toString())

        // The server id decides between insert and update, so logging in again as the same user
        // rewrites its row instead of adding another.
        val userDbFetched = ExtraApp.extraDb.userDao().getUserBy(userAuthDto.user.id.toLong())
        if (userDbFetched == null) {
            val uid = ExtraApp.extraDb.userDao().insertUser(userDb)
            ExtraApp.sharedPrefs.loggedInUserId = uid
        } else {
            ExtraApp.extraDb.userDao().updateUser(userDb)
            ExtraApp.sharedPrefs.loggedInUserId = userDb.userId
        }

        ExtraDataService.user = userDb
        // Owned items are replaced rather than merged, so nothing from a previous session is kept.
        ExtraDataService.userOwnedItems.clear()
        ExtraDataService.userOwnedItems.addAll(userAuthDto.user.owned_items)

        // The broadcast goes out last, after the in-memory user and items are set, so receivers
        // read the new state.
        ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_USER_UPDATED)
    }
}
