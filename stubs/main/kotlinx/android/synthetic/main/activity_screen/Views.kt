// Stand-in for the Kotlin Android Extensions accessors of activity_screen.xml (the compiler plugin is
// served only for Kotlin 1.4 and older): each view of the layout by its id, over findViewById.
package kotlinx.android.synthetic.main.activity_screen

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evrelor.extrafm.ui.ExtraTriangle
import com.evrelor.extrafm.ui.ExtraWidget

import com.evrelor.extrafm.R

/**
 * Each access here calls findViewById again, unlike Kotlin Android Extensions, which caches the
 * views it finds per activity; views are looked up anew on every read.
 */
val Activity.appToolbar: View get() = findViewById(R.id.appToolbar)
val Activity.bottomNavigationWidget: ExtraWidget get() = findViewById(R.id.bottomNavigationWidget)
val Activity.buttonPlaylistInfo: View get() = findViewById(R.id.buttonPlaylistInfo)
val Activity.extraTriangle: ExtraTriangle get() = findViewById(R.id.extraTriangle)
val Activity.guideline: Guideline get() = findViewById(R.id.guideline)
val Activity.guidelineUpper: Guideline get() = findViewById(R.id.guidelineUpper)
val Activity.imageViewAppLogo: ImageView get() = findViewById(R.id.imageViewAppLogo)
val Activity.imageViewArrowUp: ImageView get() = findViewById(R.id.imageViewArrowUp)
val Activity.imageViewBackButton: ImageView get() = findViewById(R.id.imageViewBackButton)
val Activity.imageViewCurrentlyPlayingCover: ImageView get() = findViewById(R.id.imageViewCurrentlyPlayingCover)
val Activity.imageViewPlayPause: ImageView get() = findViewById(R.id.imageViewPlayPause)
val Activity.imageViewPortrait: ImageView get() = findViewById(R.id.imageViewPortrait)
val Activity.radioControlLayout: View get() = findViewById(R.id.radioControlLayout)
val Activity.recyclerViewHistory: RecyclerView get() = findViewById(R.id.recyclerViewHistory)
val Activity.rootConstraintLayout: ConstraintLayout get() = findViewById(R.id.rootConstraintLayout)
val Activity.textSwitchScreenTitle: TextSwitcher get() = findViewById(R.id.textSwitchScreenTitle)
val Activity.textViewCurrentlyPlayingAuthor: TextView get() = findViewById(R.id.textViewCurrentlyPlayingAuthor)
val Activity.textViewCurrentlyPlayingTitle: TextView get() = findViewById(R.id.textViewCurrentlyPlayingTitle)
val Activity.viewPagerMain: ViewPager get() = findViewById(R.id.viewPagerMain)
val Activity.viewPlayPauseButtonBackground: View get() = findViewById(R.id.viewPlayPauseButtonBackground)
