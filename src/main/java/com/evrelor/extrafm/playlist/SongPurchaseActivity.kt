/*
 * Runs a song purchase: shows the author, title and price passed in the launching intent, collects
 * the request fields, reserves the song with the backend, then asks for a payment form URL and
 * shows it in a WebView. A reservation countdown hides the form with a timeout message unless card
 * execution has begun, which the WebView client signals by clearing canCloseWebViewDueToTimeout.
 * Navigations containing the purchase prefix are fetched through OkHttp instead of the WebView,
 * and the final path decides between success, which broadcasts the song id and a user update, and
 * cancel. Coroutine jobs are collected so onDestroy can cancel them.
 */
package com.evrelor.extrafm.playlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evrelor.extrafm.R
import com.evrelor.extrafm.database.model.UserDb
import com.evrelor.extrafm.extensions.sendIntent
import com.evrelor.extrafm.extensions.sendSimpleNotification
import com.evrelor.extrafm.extensions.toast
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.PaymentFormUrlDTO
import java.io.IOException
import kotlinx.android.synthetic.main.activity_song_purchase.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SongPurchaseActivity : AppCompatActivity() {

    companion object {

        private const val EXECUTE_CREDIT_CARD_REQUEST = "execute-credit-card-transaction"
        /**
         * Used only when the intent has no price extra; setupUI shows it divided by 100, so 5000
         * appears as 50.
         */
        private const val DEFAULT_SONG_PRICE = 5000
        private const val EXTRA_FM_BACKEND_SONG_PURCHASED_PREFIX = "songPurchase"
        /**
         * Also starts with the plain prefix, so every success URL is intercepted too, and only the
         * longer match counts as success.
         */
        private val EXTRA_FM_BACKEND_SONG_PURCHASED_SUCCESSFULLY_PREFIX = "${EXTRA_FM_BACKEND_SONG_PURCHASED_PREFIX}Success"
        /**
         * The countdown loop runs once per second from this value, so the first update shows 01:58
         * and the last shows 00:00; the string below is what the label shows before the first
         * tick.
         */
        private const val SONG_RESERVATION_DURATION_TWO_MINUTES_SECONDS = 119L
        private const val SONG_RESERVATION_DURATION_STRING = "01:59"

        /**
         * Packs the song details into the intent extras that the lazy properties below read back;
         * price is expected in the same units setupUI divides by 100.
         */
        fun startActivity(context: Activity, songId: Int, author: String, title: String, price: Int) {
            val i = Intent(context, SongPurchaseActivity::class.java)
            i.putExtra(ExtraDataService.EXTRA_SONG_AUTHOR, author)
            i.putExtra(ExtraDataService.EXTRA_SONG_PRICE, price)
            i.putExtra(ExtraDataService.EXTRA_SONG_ID, songId)
            i.putExtra(ExtraDataService.EXTRA_SONG_TITLE, title)
            context.startActivity(i)
        }
    }

    /**
     * Falls back to 0 when the extra is absent, and that id is then sent to the reserve and
     * purchase calls unchanged.
     */
    private val songId by lazy { intent.getIntExtra(ExtraDataService.EXTRA_SONG_ID, 0) }
    private val songAuthor by lazy { intent.getStringExtra(ExtraDataService.EXTRA_SONG_AUTHOR) }
    private val songTitle by lazy { intent.getStringExtra(ExtraDataService.EXTRA_SONG_TITLE) }
    private val songPrice by lazy { intent.getIntExtra(ExtraDataService.EXTRA_SONG_PRICE, DEFAULT_SONG_PRICE) }
    private val activeCoroutineJobs: MutableList<Job> = mutableListOf()
    private var songReservationCountdownJob: Job? = null

    private var isSongPurchaseRequestRunning = false
    /**
     * True while the timeout may close the form; cleared once a card execution request is seen and
     * set back after the intercepted redirect finishes.
     */
    var canCloseWebViewDueToTimeout = true

    /**
     * Assigned by the IO coroutine in setupUI; initializeSongPurchaseProcess reads it, so that
     * load must finish first or Kotlin throws for an uninitialized lateinit property.
     */
    lateinit var user: UserDb

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_song_purchase)
        setupUI()
        setOnClickListeners()
        setupWebView()
    }

    override fun onDestroy() {
        // Every tracked job, the countdown included, is cancelled so no coroutine updates views of
        // a destroyed activity.
        super.onDestroy()
        activeCoroutineJobs.forEach { job ->
            if (job.isActive) {
                job.cancel()
            }
        }
    }

    private fun setupWebView() {
        paymentWebView.settings.apply {
            javaScriptEnabled = true
            allowContentAccess = true
            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(false)
        }

        // Remote debugging is turned off for every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false)

        // Clearing cache and history before each use means no earlier payment page is reused.
        paymentWebView.clearCache(true)
        paymentWebView.clearHistory()

        paymentWebView.webChromeClient = WebChromeClient()
        paymentWebView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()

                // Returning true stops the WebView from loading the URL itself; the request is
                // made with OkHttp so the final URL after redirects can be read from the response.
                return if(url.contains(EXTRA_FM_BACKEND_SONG_PURCHASED_PREFIX)) {
                    val redirectRequest = Request.Builder()
                        .url(request?.url.toString())
                        .build()

                    val call = ApiService.okHttp.newCall(redirectRequest)
                    // OkHttp runs these callbacks on a background thread, which is why every UI
                    // change they trigger goes through runOnUiThread.
                    call.enqueue(object : okhttp3.Callback {
                        override fun onFailure(call: okhttp3.Call, e: IOException) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            failedToFinishPurchaseDueToError()
                            // Restores the timeout's right to close the form, since the card step
                            // it was blocked for has ended.
                            canCloseWebViewDueToTimeout = true
                        }

                        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                            if (response.isSuccessful) {
                                val path = try {
                                    // The request of the final response carries the URL after any
                                    // redirects; if reading it throws, the empty path falls
                                    // through to the cancel branch.
                                    response.request().url().url().path
                                } catch (t: Throwable) {
                                    ""
                                }
                                // Broadcast only for a completed purchase; a cancel buys nothing.
                                if (path.contains(EXTRA_FM_BACKEND_SONG_PURCHASED_SUCCESSFULLY_PREFIX)) {
                                    //send a song purchased intent to the songs list
                                    val i = Intent(ExtraDataService.INTENT_FILTER_SONG_PURCHASED)
                                    i.putExtra(ExtraDataService.EXTRA_SONG_ID, songId)
                                    ExtraApp.broadcastManager.sendIntent(i)
                                    ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_USER_UPDATED)
                                }
                                // Any successful response whose path lacks the success marker is
                                // handled as a user cancel.
                                handleSongPurchaseMessage(path)
                            } else {
                                // A non-2xx reply is logged with its status message and treated
                                // like a network failure, leaving the activity open.
                                FirebaseCrashlytics.getInstance().recordException(RuntimeException(response.message()))
                                failedToFinishPurchaseDueToError()
                            }
                            // Closes the response body, which OkHttp requires after each response.
                            response.close()
                            canCloseWebViewDueToTimeout = true
                        }

                    })
                    true
                } else {
                    false
                }
            }

            // Runs on a WebView background thread for every resource, so the countdown view is
            // touched only through runOnUiThread.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                if(request?.url?.toString()?.contains(EXECUTE_CREDIT_CARD_REQUEST) == true) {
                    // Once the card charge is underway, the countdown must not hide the form
                    // mid-payment; it is also hidden so the user no longer sees a deadline.
                    canCloseWebViewDueToTimeout = false
                    runOnUiThread {
                        songReservationCountdown.visibility = View.GONE
                    }
                }

                // The request is only observed here; the default handling still loads it.
                return super.shouldInterceptRequest(view, request)
            }
        }
    }

    /**
     * Public entry used by the redirect callback; its path string is matched the same way as for
     * the broadcast.
     */
    fun handleSongPurchaseMessage(path: String) {
        if (path.contains(EXTRA_FM_BACKEND_SONG_PURCHASED_SUCCESSFULLY_PREFIX)) {
            handleSongPurchaseSuccess()
        } else {
            handleSongPurchaseCancel()
        }
    }

    /**
     * Success and cancel both finish the activity; they differ only in the toast shown.
     */
    private fun handleSongPurchaseSuccess() {
        runOnUiThread {
            paymentWebView.visibility = View.GONE
            paymentWebView.loadUrl("")
            toast(R.string.toast_song_purchase_success)
            finish()
        }
    }

    private fun handleSongPurchaseCancel() {
        runOnUiThread {
            //user canceled the payment, finish the process and return to songs list
            paymentWebView.visibility = View.GONE
            paymentWebView.loadUrl("")
            toast(R.string.toast_song_purchase_failed)
            finish()
        }
    }

    /**
     * Unlike success and cancel, this keeps the activity open so the user can reserve again;
     * timeout true picks the timeout message, used only by the countdown.
     */
    fun failedToFinishPurchaseDueToError(timeout: Boolean = false) {
        runOnUiThread {
            //something went wrong, hide the payment form and notify the user
            paymentWebView.visibility = View.GONE
            paymentWebView.loadUrl("")
            toast(if(timeout) R.string.toast_song_purchase_failed_timeout else R.string.toast_song_purchase_failed)
        }
    }

    private fun setupUI() {
        textViewBidSongAuthor.text = songAuthor
        textViewBidSongTitle.text = songTitle
        // Integer division drops any remainder, so 5050 is shown as 50.
        textViewBidTitle.text = getString(R.string.song_purchase_dialog_song_price, songPrice / 100)
        // The user row is read off the main thread and then written into the From field, so the
        // field starts with the nickname.
        CoroutineScope(Dispatchers.IO).launch {
            user = ExtraApp.extraDb.userDao().getUserBy(ExtraApp.sharedPrefs.loggedInUserId)
            withContext(Dispatchers.Main) {
                inputSongRequestFrom.setText(SpannableStringBuilder(user.nickname))
            }
        }.let { job ->
            activeCoroutineJobs.add(job)
        }

        // Set before setOnClickListeners attaches the checkbox listener, so restoring the saved
        // state does not write it back.
        termsCheckbox.isChecked = ExtraApp.sharedPrefs.userAcceptedPurchaseTerms
    }

    override fun onBackPressed() {
        // Back is ignored while the payment form is visible, so the user leaves it only through a
        // success, cancel or error path.
        if(paymentWebView.visibility != View.VISIBLE) {
            super.onBackPressed()
        }
    }

    private fun setOnClickListeners() {

        buttonTerms.setOnClickListener {
            openLink("https://radio-station.example/uploads/terms-of-service.pdf")
        }

        termsCheckbox.setOnCheckedChangeListener { _, checked ->
            ExtraApp.sharedPrefs.userAcceptedPurchaseTerms = checked
        }

        buttonOpenPaymentDialog.setOnClickListener {
            if (ExtraApp.sharedPrefs.userAcceptedPurchaseTerms) {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(songPurchaseLayout.windowToken, 0)
                if (inputValidationPassed()) {
                    showScreenProgress()
                    buttonOpenPaymentDialog.isEnabled = false //prevent user tapping multiple times
                    // This call authenticates with ExtraDataService.user, while the purchase call
                    // later uses the user field loaded in setupUI.
                    ApiService.apiService.reserveSong("${ExtraDataService.user.authKeyType} ${ExtraDataService.user.authKey}", songId.toString()).enqueue(object : Callback<JsonArray> {
                        override fun onResponse(call: Call<JsonArray>, response: Response<JsonArray>) {
                            hideScreenProgress()
                            buttonOpenPaymentDialog.isEnabled = true
                            if (response.isSuccessful) {
                                // Retrofit delivers these callbacks on the main thread, so the UI
                                // is changed here without runOnUiThread.
                                initializeSongPurchaseProcess()
                            } else {
                                val errorBody = response.errorBody()?.string() ?: ""
                                when {
                                    // Only an error body containing this text gets the same-author
                                    // message; any other rejection, including an empty body, shows
                                    // the already-purchased toast.
                                    errorBody.contains("songs from this author have already been purchased") -> toast(R.string.toast_song_already_purchased_two_songs_from_same_author)
                                    else -> toast(R.string.toast_song_already_purchased)
                                }
                            }
                        }

                        override fun onFailure(call: Call<JsonArray>, t: Throwable) {
                            hideScreenProgress()
                            buttonOpenPaymentDialog.isEnabled = true
                            FirebaseCrashlytics.getInstance().recordException(t)
                            toast(R.string.toast_song_generic_error)
                        }

                    })
                }
            } else {
                toast(R.string.purchase_terms_not_accepted_toast, length = Toast.LENGTH_LONG)
                // Scrolls to the bottom of the form, where the terms checkbox is expected to be.
                mainPurchaseScrollView?.fullScroll(ScrollView.FOCUS_DOWN)
            }
        }
    }

    fun inputValidationPassed(): Boolean {
        var passed = true
        // Only From and To are required; the note is optional and the occasion comes from the
        // spinner.
        if (inputSongRequestFrom.text.isNullOrBlank() || inputSongRequestTo.text.isNullOrBlank()) {
            passed = false
            toast(R.string.toast_song_purchase_fields_missing)
        }
        return passed
    }

    fun initializeSongPurchaseProcess() {
        // Drops repeat calls while a purchase request is in flight; the flag is cleared in
        // onResponse or through cannotLoadSongPurchaseForm.
        if (isSongPurchaseRequestRunning) {
            return
        } else {
            isSongPurchaseRequestRunning = true
        }

        showScreenProgress()
        // The countdown starts when the form is requested, not when it finishes loading.
        startSongReservationCountdown()
        val songRequest = JsonObject()
        songRequest.addProperty("song_id", songId)
        songRequest.addProperty("from", inputSongRequestFrom.text.toString())
        songRequest.addProperty("to", inputSongRequestTo.text.toString())
        // The note key is left out entirely when the field is blank, rather than sent empty.
        if (!inputSongRequestNote.text.isNullOrBlank()) {
            songRequest.addProperty("note", inputSongRequestNote.text.toString())
        }
        songRequest.addProperty("occasion", spinnerOccasion.selectedItem.toString())

        val callObject = ApiService.apiService.initiateSongPurchase(songRequest, "${user.authKeyType} ${user.authKey}")
        callObject.enqueue(object : Callback<PaymentFormUrlDTO> {
            override fun onResponse(call: Call<PaymentFormUrlDTO>, response: Response<PaymentFormUrlDTO>) {
                hideScreenProgress()
                isSongPurchaseRequestRunning = false
                if (response.isSuccessful) {
                    val responseDTO = response.body()
                    // A successful reply without a body or URL still loads an empty string into
                    // the WebView.
                    val formUrl = responseDTO?.formUrl ?: ""
                    loadSongPurchaseForm(formUrl)
                } else {
                    cannotLoadSongPurchaseForm()
                }
            }

            override fun onFailure(call: Call<PaymentFormUrlDTO>, t: Throwable) {
                // Failure clears the in-flight flag and hides progress inside
                // cannotLoadSongPurchaseForm, since onResponse did not run.
                cannotLoadSongPurchaseForm()
            }

        })
    }

    private fun startSongReservationCountdown() {
        // A retry starts the countdown anew; the earlier one must not close the new form.
        songReservationCountdownJob?.cancel()
        songReservationCountdown.text = SONG_RESERVATION_DURATION_STRING
        songReservationCountdown.visibility = View.VISIBLE

        CoroutineScope(Dispatchers.IO).launch {
            var count = SONG_RESERVATION_DURATION_TWO_MINUTES_SECONDS * 1000L
            val interval = 1000L

            // Stops when one more tick would go below zero; with 119000 ms that is 119 ticks
            // ending at 0.
            while (count - interval >= 0) {
                delay(interval)
                count -= interval
                // Minutes are milliseconds over 60000 and seconds wrap at 60; after the first
                // tick, 118000 gives 01:58.
                val countdownText = String.format("%02d:%02d", (count / (interval * 60)), ((count / interval) % 60))

                withContext(Dispatchers.Main) {
                    songReservationCountdown.text = countdownText
                }
            }

            withContext(Dispatchers.Main) {
                songReservationCountdown.visibility = View.GONE
                // The form is closed for timeout only if it is still showing and no card execution
                // has been seen.
                if(canCloseWebViewDueToTimeout && paymentWebView.visibility == View.VISIBLE) {
                    failedToFinishPurchaseDueToError(true)
                }
            }
        }.let { job ->
            //track the job so it can be cancelled in onDestroy()
            activeCoroutineJobs.add(job)
            songReservationCountdownJob = job
        }
    }

    private fun loadSongPurchaseForm(url: String) {
        runOnUiThread {
            paymentWebView.visibility = View.VISIBLE
            // Making the WebView visible also makes onBackPressed ignore the back button and lets
            // the countdown close it.
            paymentWebView.loadUrl(url)
        }
    }

    private fun cannotLoadSongPurchaseForm() {
        runOnUiThread {
            // Runs on the UI thread, so the flag is cleared on the same thread as the main-thread
            // Retrofit callback that also clears it.
            isSongPurchaseRequestRunning = false
            hideScreenProgress()
            toast(R.string.toast_cannot_order_this_song)
        }
    }

    fun showScreenProgress() {
        progressBarSongPurchase?.visibility = View.VISIBLE
    }

    fun hideScreenProgress() {
        progressBarSongPurchase?.visibility = View.GONE
    }

    private fun openLink(webLink: String) {
        // The link is not opened here; it is broadcast for whatever receiver handles social entry
        // clicks.
        val i = Intent(ExtraDataService.INTENT_FILTER_CLICKED_SOCIAL_ENTRY)
        i.putExtra(ExtraDataService.EXTRA_SOCIAL_URL, webLink)
        ExtraApp.broadcastManager.sendIntent(i)
    }
}
