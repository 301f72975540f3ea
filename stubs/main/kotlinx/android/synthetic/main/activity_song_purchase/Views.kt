// Stand-in for the Kotlin Android Extensions accessors of activity_song_purchase.xml (the compiler plugin is
// served only for Kotlin 1.4 and older): each view of the layout by its id, over findViewById.
package kotlinx.android.synthetic.main.activity_song_purchase

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import com.evrelor.extrafm.R

/**
 * Each read calls findViewById again; Kotlin Android Extensions would cache the found view per
 * activity instead.
 */
val Activity.buttonOpenPaymentDialog: Button get() = findViewById(R.id.buttonOpenPaymentDialog)
val Activity.buttonTerms: Button get() = findViewById(R.id.buttonTerms)
val Activity.inputSongRequestFrom: EditText get() = findViewById(R.id.inputSongRequestFrom)
val Activity.inputSongRequestNote: EditText get() = findViewById(R.id.inputSongRequestNote)
val Activity.inputSongRequestTo: EditText get() = findViewById(R.id.inputSongRequestTo)
val Activity.mainPurchaseScrollView: ScrollView get() = findViewById(R.id.mainPurchaseScrollView)
val Activity.paymentWebView: WebView get() = findViewById(R.id.paymentWebView)
val Activity.progressBarSongPurchase: ProgressBar get() = findViewById(R.id.progressBarSongPurchase)
val Activity.songPurchaseLayout: View get() = findViewById(R.id.songPurchaseLayout)
val Activity.songReservationCountdown: TextView get() = findViewById(R.id.songReservationCountdown)
val Activity.spinnerOccasion: Spinner get() = findViewById(R.id.spinnerOccasion)
val Activity.termsCheckbox: CheckBox get() = findViewById(R.id.termsCheckbox)
val Activity.textViewBidSongAuthor: TextView get() = findViewById(R.id.textViewBidSongAuthor)
val Activity.textViewBidSongTitle: TextView get() = findViewById(R.id.textViewBidSongTitle)
val Activity.textViewBidTitle: TextView get() = findViewById(R.id.textViewBidTitle)
