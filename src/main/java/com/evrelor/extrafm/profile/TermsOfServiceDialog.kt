/*
 * Dialog that fetches the terms of service text when created, showing a progress bar while it
 * loads, and reports the user's choice. A failed or error response shows a toast and closes the
 * dialog. A button press notifies the weakly held listener, if it is still alive, and always
 * dismisses.
 */
package com.evrelor.extrafm.profile

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.toast
import com.evrelor.extrafm.services.network.contract.ApiService
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.ref.WeakReference

class TermsOfServiceDialog(activity: Activity, private val mTermsCallback: WeakReference<TermsAcceptanceListener>)
    : Dialog(activity), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_terms_of_service)
        findViewById<Button>(R.id.buttonTosDecline).setOnClickListener(this)
        findViewById<Button>(R.id.buttonTosAccept).setOnClickListener(this)
        // The content view must be set first, since loadTosToView looks up the progress bar and
        // text view by id.
        loadTosToView()
    }

    private fun loadTosToView() {
        showTosProgress()
        ApiService.apiService.getTerms().enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable?) {
                if (t != null) FirebaseCrashlytics.getInstance().recordException(t)
                // A network failure closes the dialog without calling either listener method.
                context.toast(R.string.toast_tos_load_error)
                hideTosProgress()
                dismiss()
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideTosProgress()
                if (response.isSuccessful) {
                    // A successful response with no body sets the text to null, which leaves the
                    // view empty.
                    findViewById<TextView>(R.id.textViewTermsOfService).text = response.body()?.string()
                } else {
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("failed to load TOS view, resp:${response.raw()}"))
                    // An error response closes the dialog as a failure does.
                    context.toast(R.string.toast_tos_load_error)
                    dismiss()
                }
            }

        })
    }

    override fun onClick(v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // The listener is held weakly; if it has been collected, the press only dismisses.
        mTermsCallback.get().let {
            when {
                // The clicked view is matched against the two buttons by identity; any other view
                // reaches dismiss without a callback.
                v == findViewById<Button>(R.id.buttonTosDecline) -> {
                    it?.onTermsDeclined()
                }
                v == findViewById<Button>(R.id.buttonTosAccept) -> {
                    it?.onTermsAccepted()
                }
            }
        }
        dismiss()
    }


    private fun showTosProgress() {
        findViewById<ProgressBar>(R.id.progressBarTermsLoading).visibility = View.VISIBLE
    }

    fun hideTosProgress() {
        findViewById<ProgressBar>(R.id.progressBarTermsLoading).visibility = View.GONE
    }

    /**
     * Implemented by the dialog's owner to receive the accept or decline choice.
     */
    interface TermsAcceptanceListener {
        fun onTermsAccepted()
        fun onTermsDeclined()
    }
}
