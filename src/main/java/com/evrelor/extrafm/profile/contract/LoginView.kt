package com.evrelor.extrafm.profile.contract

/**
 * Screen contract the login presenter drives, covering form values, button state, progress and
 * messages.
 */
interface LoginView {

    fun displayLogin()

    fun showTOS()

    fun isLoginShown() : Boolean

    fun showProgressBar()

    fun hideProgressBar()

    fun getLoginEmail(): String

    /**
     * Login password may be null, unlike the other form getters.
     */
    fun getLoginPassword(): String?

    fun getSignUpMail(): String

    fun getSignUpPassword(): String

    fun getRepeatSignUpPassword(): String

    fun getSignUpFirstName(): String

    fun getSignUpLastName(): String

    fun getSignUpNickname(): String

    fun toggleLogInButton(enable: Boolean)

    fun toggleSignUpButton(enable : Boolean)

    fun hideSoftKeyboard()

    fun showUserPage()

    /**
     * Takes a resource identifier, not literal text.
     */
    fun showMessage(messageId: Int)
}
