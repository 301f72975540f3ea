/*
 * Dialog that asks the server to start password recovery for an email address. A tap on confirm
 * checks that the field is filled and matches Patterns.EMAIL_ADDRESS. It then sends the address
 * through ServerForgotPassword, whose result arrives in onForgotPasswordComplete. On REQUEST_OK
 * the dialog closes and the hosting activity also goes back.
 */
package com.evrelor.extrafm.profile

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.Patterns
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.toast
import com.evrelor.extrafm.profile.contract.ForgotPasswordInteractor
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.ui.ExtraEditText
import java.lang.ref.WeakReference

/**
 * The activity is stored as well as passed to Dialog, because a successful request also calls its
 * onBackPressed.
 */
class ForgotPasswordDialog(private val activity: Activity) : Dialog(activity), View.OnClickListener,
    ForgotPasswordInteractor.ForgotPasswordCallback {

    /**
     * Holds the address from the last input that passed validation; a later failed check does not
     * clear it, but it also sends no request.
     */
    private var mEmail: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_forgot_password)
        findViewById<Button>(R.id.buttonForgotPasswordCancel).setOnClickListener(this)
        findViewById<Button>(R.id.buttonForgotPasswordConfirm).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        if (v === findViewById<View>(R.id.buttonForgotPasswordCancel)) {
            dismiss()
        } else if (v === findViewById<View>(R.id.buttonForgotPasswordConfirm)) {
            attemptToRetrievePassword()
        }
    }

    private fun attemptToRetrievePassword() {
        if (inputValidationPassed()) {
            showProgress()

            // Handing over a WeakReference lets the dialog be collected while the request is
            // pending, if nothing else holds it.
            ServerForgotPassword(
                ApiService.apiService.postForgotPassword(mEmail), WeakReference(this)
            ).performForgotPassword()
        }
    }

    private fun inputValidationPassed(): Boolean {
        if (findViewById<ExtraEditText>(R.id.editTextForgotPasswordEmailValue).text.isNullOrBlank()) {
            context?.toast(R.string.toast_profile_forgot_password_email_empty)
            return false
        }

        // The platform pattern needs at least one dot-separated part after the @, so a value
        // ending in a bare host name gets the invalid-email toast.
        if (isEmailValid(findViewById<ExtraEditText>(R.id.editTextForgotPasswordEmailValue).text.toString())) {
            mEmail = findViewById<ExtraEditText>(R.id.editTextForgotPasswordEmailValue).text.toString()
            return true
        } else {
            context?.toast(R.string.toast_profile_forgot_password_email_invalid)
            return false
        }
    }

    private fun isEmailValid(email: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun showProgress() {
        findViewById<ProgressBar>(R.id.progressBarForgotPassword)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        findViewById<ProgressBar>(R.id.progressBarForgotPassword)?.visibility = View.GONE
    }

    override fun onForgotPasswordComplete(result: Int) {
        hideProgress()
        if (result == ExtraDataService.REQUEST_OK) {
            context?.toast(R.string.toast_profile_forgot_password_call_success)
            dismiss()
            // Runs after dismiss, so the hosting screen is left as well as the dialog.
            activity.onBackPressed()
        } else {
            // On failure the dialog and its input stay in place for another attempt, with the
            // spinner already hidden.
            context?.toast(R.string.toast_profile_forgot_password_call_fail)
        }
    }
}
