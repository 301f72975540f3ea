/*
 * Runs a prepared sign-up request asynchronously and reports the result to a weakly held callback,
 * which is skipped if it has been collected. Error responses are logged, and their JSON body is
 * parsed into a ServerErrorDTO that is passed along with REQUEST_NOT_OK.
 */
package com.evrelor.extrafm.profile

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrelor.extrafm.profile.contract.SignUpInteractor
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.model.ServerErrorDTO
import com.evrelor.extrafm.services.network.model.UserDto
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.ref.WeakReference

class ServerSignUp(
    private val mSignUpCall: Call<UserDto>,
    private var mCallback: WeakReference<SignUpInteractor.SignUpCallback>?)
    : SignUpInteractor {

    override fun performSignUp() {
        // A Retrofit call can run only once, so a clone is enqueued each time, which lets
        // performSignUp be called again with the same template call.
        mSignUpCall.clone().enqueue(object : Callback<UserDto> {
            override fun onFailure(call: Call<UserDto>, t: Throwable?) {
                mCallback?.get()?.onSignInComplete(ExtraDataService.REQUEST_EXCEPTION)
                if (t != null) FirebaseCrashlytics.getInstance().recordException(t)
            }

            override fun onResponse(call: Call<UserDto>, response: Response<UserDto>?) {
                if (response?.isSuccessful == true) {
                    mCallback?.get()?.onSignInComplete(ExtraDataService.REQUEST_OK)
                } else {
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("sign up request failed, resp:${response?.raw()}"))
                    mCallback?.get()?.onSignInComplete(ExtraDataService.REQUEST_NOT_OK, resolveError(response?.errorBody()!!))
                }
            }

        })
    }

    /**
     * Expects a JSON object with integer type and code and a string message; non-JSON text or any
     * missing key yields null.
     */
    private fun resolveError(responseBody: ResponseBody): ServerErrorDTO? {
        return try {
            JSONObject(responseBody.string()).let {
                ServerErrorDTO(it.getInt("type"),it.getInt("code"),it.getString("message"))
            }
        } catch (ex: Exception) {
            null
        }
    }
}
