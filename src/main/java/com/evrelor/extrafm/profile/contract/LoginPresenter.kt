/*
 * Presenter actions for the login screen: email, Facebook and Gmail login or sign-up, resending
 * verification and accepting the terms.
 */
package com.evrelor.extrafm.profile.contract

import com.evrelor.extrafm.root.contract.BasePresenter

interface LoginPresenter : BasePresenter {
    fun performLogin()
    fun performSignUp()

    fun performFacebookLogin()
    fun performFacebookSignUp()
    fun performGmailLogin()
    fun performGmailSignUp()

    fun resendVerification()
    fun tosAccepted()
}
