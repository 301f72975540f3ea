/*
 * Dialog that sets a new password using a token handed in by the caller. Tapping confirm runs
 * attemptToChangePassword. That method validates the three fields through inputValidationPassed,
 * which stores the email and password only when every check passes. It then shows the progress bar
 * and enqueues the reset request. A successful reply toasts, hides the progress bar and dismisses
 * the dialog. An unsuccessful reply or a transport failure is logged to Crashlytics and toasted,
 * and the dialog stays open so the user can try again.
 */
package com.evrelor.extrafm.profile

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.Patterns
import android.view.HapticFeedbackConstants
import android.view.View

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.toast
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.services.network.contract.ApiService

import kotlinx.android.synthetic.main.layout_reset_password.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * mToken is sent unchanged as the first argument of every reset request.
 */
class ResetPasswordDialog(activity:Activity, theme:Int, private val mToken:String)
    : Dialog(activity, theme), View.OnClickListener{

    private var mEmail: String = ""
    private var mNewPassword: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_reset_password)

        buttonResetPasswordCancel.setOnClickListener(this)
        buttonResetPasswordConfirm.setOnClickListener(this)

    }

    override fun onClick(v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // Matches by view identity, so clicks from any other view fall through with no effect.
        when(v){
            buttonResetPasswordCancel->{
                dismiss()
            }
            buttonResetPasswordConfirm ->{
                attemptToChangePassword()
            }
        }
    }

    private fun attemptToChangePassword() {
        // Cleared first; it is set again only when validation passes, so a failed attempt leaves
        // it empty.
        mNewPassword = ""
        if(inputValidationPassed()){
            showProgress()

            // The validated password fills both the new and the confirm arguments. clone gives
            // each attempt a fresh call, because a Retrofit call can be enqueued only once.
            ApiService
                    .apiService
                    .postResetPassword(mToken,
                            mEmail,
                            mNewPassword,
                            mNewPassword)
                    .clone()
                    .enqueue(object:Callback<ResponseBody>{

                        override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>) {
                            if(response.isSuccessful){
                                context.toast(R.string.toast_reset_password_success)
                                hideProgress()
                                dismiss()
                            }else {
                                // A non-2xx reply logs the raw response and leaves the dialog open
                                // for a retry.
                                FirebaseCrashlytics
                                        .getInstance()
                                        .recordException(RuntimeException(
                                                "reset password request not successful, " +
                                                        "resp:${response.raw()}"
                                        ))
                                context.toast(R.string.toast_reset_password_failed)
                                hideProgress()
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                            // The throwable is logged only when present; the toast and hiding the
                            // progress bar happen either way.
                            t?.let {
                                FirebaseCrashlytics.getInstance().recordException(it)
                            }
                            context.toast(R.string.toast_reset_password_failed)
                            hideProgress()
                        }
                    })
        }
    }


    /**
     * Checks run in order and stop at the first failure, each with its own toast; whitespace-only
     * fields count as empty. The match check comes before the length check, so "abc" against "abd"
     * reports a mismatch, not a short password.
     */
    private fun inputValidationPassed():Boolean {

        editTextPasswordResetEmailValue.apply {
            if(text.isNullOrBlank()){
                context.toast(R.string.toast_password_change_failed_empty_field)
                return false
            }
        }
        editTextPasswordResetNewValue.apply {
            if(text.isNullOrBlank()){
                context.toast(R.string.toast_password_change_failed_empty_field)
                return false
            }
        }
        editTextPasswordResetNewValueConfirm.apply {
            if(text.isNullOrBlank()){
                context.toast(R.string.toast_password_change_failed_empty_field)
                return false
            }
        }

        if (!isEmailValid(editTextPasswordResetEmailValue.text
                        .toString())) {
            //email not valid
            context.toast(R.string.toast_profile_invalid_email)
            return false
        }

        val newPsw =
                editTextPasswordResetNewValue.text.toString()

        val confPsw
                = editTextPasswordResetNewValueConfirm.text.toString()

        if (newPsw != confPsw) {
            //password missmatch
            context.toast(R.string.toast_password_change_failed_new_password_missmatch)
            return false
        }

        // Check for a valid password.
        if (!isPasswordValid(editTextPasswordResetNewValueConfirm.text
                        .toString())) {
            //password not valid
            context.toast(R.string.toast_profile_password_too_short)
            return false
        }

        // The fields are stored only here, after every check has passed, for the request to read.
        mEmail = editTextPasswordResetEmailValue.text.toString()
        mNewPassword =
                editTextPasswordResetNewValueConfirm.text.toString()

        return true
    }


    private fun isPasswordValid(password: CharSequence): Boolean {
        // Inclusive: a password exactly MINIMUM_PASSWORD_LENGTH characters long passes.
        return password.length >= Constants.MINIMUM_PASSWORD_LENGTH
    }

    private fun isEmailValid(email: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun showProgress() {
        // The safe call makes this a no-op if the synthetic view lookup returns null.
        progressBarResetPassword?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBarResetPassword?.visibility = View.GONE
    }

}
