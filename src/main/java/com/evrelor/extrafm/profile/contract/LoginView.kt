/*
 * View side of the login screen. The presenter reads the typed credentials and sign-up fields from
 * its properties, and uses its methods to drive progress, button state, the keyboard, navigation
 * and messages.
 */
package com.evrelor.extrafm.profile.contract

interface LoginView {

    fun displayLogin()

    fun showTOS()

    fun isLoginShown() : Boolean

    fun showProgressBar()

    fun hideProgressBar()

    val loginEmail: String

    /**
     * Only the login password is nullable, so readers must handle a missing value.
     */
    val loginPassword: String?

    val signUpMail: String

    val signUpPassword: String

    val repeatSignUpPassword: String

    val signUpFirstName: String

    val signUpLastName: String

    val signUpNickname: String

    fun toggleLogInButton(enable: Boolean)

    fun toggleSignUpButton(enable : Boolean)

    fun hideSoftKeyboard()

    fun showUserPage()

    fun showMessage(messageId: Int)
}
