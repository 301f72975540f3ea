/*
 * Dialog that changes the signed-in user's password. A tap on confirm runs local checks and then
 * sends the new password through ServerUpdateUser. The request carries the user's auth key, and
 * the result comes back through onUpdateComplete. The dialog closes only on REQUEST_OK, and cancel
 * closes it without a request.
 */
package com.evrelor.extrafm.profile

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.google.gson.JsonObject
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.toast
import com.evrelor.extrafm.profile.contract.UserUpdate
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.util.Crypto
import com.evrelor.extrafm.ui.ExtraEditText
import java.lang.ref.WeakReference

class ChangePasswordDialog(activity: Activity) : Dialog(activity), View.OnClickListener,
    UserUpdate.UpdateCallback {

    /**
     * Cleared at the start of each attempt and set only once every check passes, so a failed check
     * leaves it empty.
     */
    private var mNewPassword: String = ""
    private val mPropertyPassword = "password"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_change_password)
        findViewById<Button>(R.id.buttonUpdatePasswordCancel).setOnClickListener(this)
        findViewById<Button>(R.id.buttonUpdatePasswordConfirm).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // Buttons are matched by identity against views looked up again on each tap.
        if (v === findViewById<View>(R.id.buttonUpdatePasswordCancel)) {
            dismiss()
        } else if (v === findViewById<View>(R.id.buttonUpdatePasswordConfirm)) {
            attemptToChangePassword()
        }
    }

    private fun attemptToChangePassword() {
        mNewPassword = ""
        if (inputValidationPassed()) {
            showProgress()

            // The body is a JSON object with the single key "password" holding the new value; the
            // second call argument joins authKeyType and authKey with one space.
            val params = JsonObject()
            params.addProperty(mPropertyPassword, mNewPassword)
            // Handing over a WeakReference lets the dialog be collected while the request is
            // pending, if nothing else holds it.
            ServerUpdateUser(ApiService.apiService.postUserUpdate(params, ExtraDataService.user.authKeyType + " " + ExtraDataService.user.authKey)
                , WeakReference(this))
                .performPasswordUpdate(mNewPassword)
        }
    }

    private fun inputValidationPassed(): Boolean {
        // Checks run in order and stop at the first failure, each with its own toast: blank field,
        // wrong current password, new entries that differ, then length.
        if (findViewById<ExtraEditText>(R.id.textViewPasswordChangeOldValue).text.isNullOrBlank()
            || findViewById<ExtraEditText>(R.id.textViewPasswordChangeNewValue).text.isNullOrBlank()
            || findViewById<ExtraEditText>(R.id.textViewPasswordChangeNewValueConfirm).text.isNullOrBlank()
        ) {
            context?.toast(R.string.toast_password_change_failed_empty_field)
            return false
        }

        // The current password is checked against the stored value after Crypto.decrypt, with no
        // network call.
        if (Crypto.decrypt(ExtraDataService.user.password) != findViewById<ExtraEditText>(R.id.textViewPasswordChangeOldValue).text.toString()) {
            context?.toast(R.string.toast_password_change_failed_no_match)
            return false
        }

        if (findViewById<ExtraEditText>(R.id.textViewPasswordChangeNewValue).text.toString() != findViewById<ExtraEditText>(R.id.textViewPasswordChangeNewValueConfirm).text.toString()) {
            context?.toast(R.string.toast_password_change_failed_new_password_missmatch)
            return false
        }

        // Example: if the minimum length were 6, a five-character entry would fail here and a
        // six-character one would pass.
        if (!isPasswordValid(findViewById<ExtraEditText>(R.id.textViewPasswordChangeNewValueConfirm).text.toString())) {
            context?.toast(R.string.toast_profile_password_too_short)
            return false
        }

        mNewPassword = findViewById<ExtraEditText>(R.id.textViewPasswordChangeNewValueConfirm).text.toString()

        return true
    }

    private fun isPasswordValid(password: CharSequence): Boolean {
        return password.length >= Constants.MINIMUM_PASSWORD_LENGTH
    }

    private fun showProgress() {
        findViewById<ProgressBar>(R.id.progressBarUpdatePassword)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        findViewById<ProgressBar>(R.id.progressBarUpdatePassword)?.visibility = View.GONE
    }

    /**
     * Receives the update result; any code other than REQUEST_OK keeps the dialog and its fields
     * open so the user can try again.
     */
    override fun onUpdateComplete(result: Int) {
        hideProgress()
        if (result == ExtraDataService.REQUEST_OK) {
            context?.toast(R.string.toast_password_change_success)
            dismiss()
        } else {
            context?.toast(R.string.toast_password_change_failed)
        }
    }
}
