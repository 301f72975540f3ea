/*
 * Starts a forgot-password request and reports an integer result through a callback.
 */
package com.evrelor.extrafm.profile.contract

interface ForgotPasswordInteractor {

    fun performForgotPassword()

    interface ForgotPasswordCallback {
        fun onForgotPasswordComplete(result: Int)
    }

}
