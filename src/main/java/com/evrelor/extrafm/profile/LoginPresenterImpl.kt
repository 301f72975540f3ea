/*
 * Validates login, sign-up and verification-resend input read from a LoginView, starts the
 * matching network calls and reports each outcome to the view as a string-resource message.
 * Sign-up takes two steps: performSignUp only checks fields and asks the view to show the terms,
 * and tosAccepted then builds the registration body and starts ServerSignUp, whose result arrives
 * in onSignInComplete. Login and resend run on IO coroutines and switch to Main before touching
 * the view. The nullable view is the only state shared with the UI, and cleanUp clears it so later
 * results are dropped by the null-safe calls.
 */
package com.evrelor.extrafm.profile

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject
import com.evrelor.extrafm.R
import com.evrelor.extrafm.profile.contract.LoginPresenter
import com.evrelor.extrafm.profile.contract.LoginView
import com.evrelor.extrafm.profile.contract.SignUpInteractor
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.ServerErrorDTO
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as the presenter for the login screen and as the sign-up callback, so the registration
 * result returns to the same object that started it.
 */
class LoginPresenterImpl(view: LoginView?) : LoginPresenter, SignUpInteractor.SignUpCallback {

    /**
     * Every access uses ?. so that a result arriving after cleanUp updates nothing instead of
     * failing.
     */
    private var view: LoginView? = view
    /**
     * Reused across sign-up attempts, with each acceptance overwriting the five fields from the
     * current input.
     */
    private val mUserSignUpObject = JsonObject()

    /**
     * Coroutines already launched keep running, but their final view?. calls find null and do
     * nothing.
     */
    override fun cleanUp() {
        view = null
    }

    /**
     * Checks run in order, blank first, then format, and each failure shows one message and stops
     * before any request is made.
     */
    override fun resendVerification() {
        view?.let {
            if (it.loginEmail.isNullOrBlank()) {
                it.showMessage(R.string.profile_toast_missing_email_for_verification_resend)
                return
            }
            if (!isEmailValid(it.loginEmail)) {
                it.showMessage(R.string.toast_profile_invalid_email)
                return
            }

            resendEmailVerification(it.loginEmail)
        }
    }

    private fun resendEmailVerification(email: String) {
        // The scope is created per call and has no link to the view's lifecycle, so cleanUp does
        // not cancel it.
        CoroutineScope(Dispatchers.IO).launch {
            val requestBody = JsonObject()
            requestBody.addProperty("email", email)

            val requestCall = ApiService.apiService.requestResendEmailVerification(requestBody)

            // Both the response path and the catch path assign a real resource id before finally
            // reads this value.
            var messageId = -1
            try {
                val response = requestCall.execute()
                // The status code alone picks the message: 400 gives already-verified, 404
                // unknown-user, and any other non-200 code such as 500 gives the general failure.
                messageId = when (response.code()) {
                    200 -> {
                        R.string.profile_resend_email_verification_success
                    }
                    400 -> {
                        R.string.profile_resend_email_verification_failure_already_verified
                    }
                    404 -> {
                        R.string.profile_resend_email_verification_failure_unknown_user
                    }
                    else -> {
                        R.string.profile_resend_email_verification_failure
                    }
                }
            } catch (e: Exception) {
                // The email-tagged wrapper is recorded before the original exception, so the
                // report carries which address failed.
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("resend verification:$email"))
                FirebaseCrashlytics.getInstance().recordException(e)
                messageId = R.string.profile_resend_email_verification_failure
            } finally {
                // Runs for both outcomes, and switches to Main because the view must be updated on
                // the main thread.
                withContext(Dispatchers.Main) {
                    view?.showMessage(messageId)
                }
            }
        }
    }

    /**
     * Only the first failed check is reported: blank first name plus an invalid email shows just
     * the first-name message. Passing every check shows the terms and makes no request.
     */
    override fun performSignUp() {
        if (view?.signUpFirstName.isNullOrBlank()) {
            view?.showMessage(R.string.toast_sign_up_missing_first_name)
            return
        }
        if (view?.signUpLastName.isNullOrBlank()) {
            view?.showMessage(R.string.toast_sign_up_missing_last_name)
            return
        }
        if (view?.signUpMail.isNullOrBlank()) {
            view?.showMessage(R.string.toast_profile_missing_email)
            return
        }
        if (view?.signUpPassword.isNullOrBlank()) {
            view?.showMessage(R.string.toast_profile_missing_password)
            return
        }
        if (view?.signUpNickname.isNullOrBlank()) {
            view?.showMessage(R.string.toast_sign_up_missing_nick_name)
            return
        }
        // The blank checks above have already passed, so the empty fallback only applies if the
        // view is cleared partway through.
        if (!isEmailValid(view?.signUpMail ?: "")) {
            view?.showMessage(R.string.toast_profile_invalid_email)
            return
        }
        if (!isPasswordValid(view?.signUpPassword ?: "")) {
            view?.showMessage(R.string.toast_profile_password_too_short)
            return
        }
        // Compares the strings by content, not by reference.
        if (view?.signUpPassword != view?.repeatSignUpPassword) {
            view?.showMessage(R.string.toast_profile_passwords_missmatch)
            return
        }
        view?.showTOS()
    }

    override fun performFacebookSignUp() {

    }

    override fun performGmailSignUp() {

    }

    /**
     * The sign-up button stays disabled until onSignInComplete re-enables it on either outcome.
     */
    override fun tosAccepted() {
        view?.showProgressBar()
        view?.hideSoftKeyboard()
        view?.toggleSignUpButton(false)

        mUserSignUpObject.remove("first_name")
        mUserSignUpObject.remove("last_name")
        mUserSignUpObject.remove("email")
        mUserSignUpObject.remove("password")
        mUserSignUpObject.remove("nickname")

        // Field values are read again at acceptance time rather than carried over from
        // performSignUp.
        mUserSignUpObject.addProperty("first_name", view?.signUpFirstName ?: "")
        mUserSignUpObject.addProperty("last_name", view?.signUpLastName ?: "")
        mUserSignUpObject.addProperty("email", view?.signUpMail ?: "")
        mUserSignUpObject.addProperty("password", view?.signUpPassword ?: "")
        mUserSignUpObject.addProperty("nickname", view?.signUpNickname ?: "")

        // The presenter is handed over only through a WeakReference, so the pending call does not
        // keep it reachable on its own.
        ServerSignUp(ApiService.apiService.postRegister(mUserSignUpObject), WeakReference(this)).performSignUp()
    }

    override fun onSignInComplete(result: Int, serverError: ServerErrorDTO?) {
        // Success re-enables both buttons and returns to the login form, while failure re-enables
        // only the sign-up button.
        if (result == ExtraDataService.REQUEST_OK) {
            view?.let {
                it.hideProgressBar()
                it.showMessage(R.string.toast_sign_up_success)
                it.toggleSignUpButton(true)
                it.toggleLogInButton(true)
                it.displayLogin()
            }
        } else {
            view?.let {
                it.hideProgressBar()
                it.toggleSignUpButton(true)
                // A server error with a code other than 3 or 5 gets the general failure message.
                if (serverError != null) {
                    // 3: e-mail already taken, 5: nickname already taken
                    when (serverError.code) {
                        ApiService.ERROR_CODE_EMAIL_TAKEN -> {
                            it.showMessage(R.string.toast_sign_up_failed_email_taken)
                        }
                        ApiService.ERROR_CODE_NICKNAME_TAKEN -> {
                            it.showMessage(R.string.toast_sign_up_failed_nick_taken)
                        }
                        else -> it.showMessage(R.string.toast_sign_up_failed)
                    }
                } else {
                    it.showMessage(R.string.toast_sign_up_failed)
                }
            }
        }
    }

    override fun performFacebookLogin() {

    }

    override fun performGmailLogin() {

    }

    override fun performLogin() {
        if (view?.loginEmail.isNullOrBlank()) {
            view?.showMessage(R.string.toast_profile_missing_email)
            return
        }
        if (view?.loginPassword.isNullOrBlank()) {
            view?.showMessage(R.string.toast_profile_missing_password)
            return
        }

        if (!isEmailValid(view?.loginEmail ?: "")) {
            view?.showMessage(R.string.toast_profile_invalid_email)
            return
        }

        view?.showProgressBar()
        view?.hideSoftKeyboard()
        view?.toggleLogInButton(false)

        // Process log in on background thread
        loginUser(view?.loginEmail ?: "", view?.loginPassword ?: "")
    }

    /**
     * performLogin blocks on the IO thread, and its integer result is then handed to
     * onLogInComplete on Main.
     */
    private fun loginUser(email: String, password: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = ServerLogIn(mEmail = email, mPassword = password).performLogin()

            withContext(Dispatchers.Main) {
                onLogInComplete(result)
            }
        }
    }

    /**
     * Both buttons are re-enabled and the progress bar hidden whatever the result, before the
     * result chooses between the user page and a message.
     */
    fun onLogInComplete(result: Int) {
        view?.let {
            it.hideProgressBar()
            it.toggleSignUpButton(true)
            it.toggleLogInButton(true)
            // 0: success, 3: account not verified
            when (result) {
                ExtraDataService.REQUEST_OK -> {
                    it.showUserPage()
                }
                ExtraDataService.REQUEST_NOT_VERIFIED -> {
                    it.showMessage(R.string.toast_login_failed_due_to_account_not_verified)
                }
                else -> {
                    it.showMessage(R.string.toast_login_failed)
                }
            }
        }
    }

    /**
     * The whole input must match the platform email pattern, not just part of it.
     */
    private fun isEmailValid(email: CharSequence): Boolean =
            android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * The bound is inclusive, so a password exactly MINIMUM_PASSWORD_LENGTH characters long
     * passes.
     */
    private fun isPasswordValid(password: CharSequence): Boolean = password.length >= Constants.MINIMUM_PASSWORD_LENGTH
}
