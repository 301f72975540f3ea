/*
 * Sends a prepared forgot-password request and reports the outcome, as an ExtraDataService request
 * code, to a weakly held callback. The caller builds the call. performForgotPassword clones it
 * each time, so the same instance can run more than once. A success maps to REQUEST_OK, an
 * unsuccessful HTTP reply to REQUEST_NOT_OK and a transport failure to REQUEST_EXCEPTION. The last
 * two outcomes are also logged to Crashlytics.
 */
package com.evrelor.extrafm.profile

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrelor.extrafm.profile.contract.ForgotPasswordInteractor
import com.evrelor.extrafm.services.ExtraDataService

import java.lang.ref.WeakReference

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServerForgotPassword(private val mCall:Call<ResponseBody>,
                           private val mCallback:WeakReference<ForgotPasswordInteractor.ForgotPasswordCallback>)
    : ForgotPasswordInteractor{

    override fun performForgotPassword() {

        // result codes: 0 success, 1 request failed, 2 server unreachable
        mCall.clone()
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>?,
                                            response: Response<ResponseBody>?) {
                        // A null response counts as not successful.
                        if(response?.isSuccessful == true) {
                            // If the callback has been garbage collected, get() returns null and
                            // the result is dropped silently.
                            mCallback.get()?.onForgotPasswordComplete(ExtraDataService.REQUEST_OK)
                        }else {
                            FirebaseCrashlytics.getInstance().recordException(
                                    RuntimeException("forgot password failed ${response?.code()}"))
                            mCallback.get()?.onForgotPasswordComplete(ExtraDataService.REQUEST_NOT_OK)
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>?,
                                           t: Throwable?) {
                        t?.let {
                            FirebaseCrashlytics.getInstance().recordException(it)
                        }
                        mCallback.get()?.onForgotPasswordComplete(ExtraDataService.REQUEST_EXCEPTION)
                    }
                })
    }

}
