// Stand-in for the Kotlin Android Extensions accessors of activity_about.xml (the compiler plugin is
// served only for Kotlin 1.4 and older): each view of the layout by its id, over findViewById.
package kotlinx.android.synthetic.main.activity_about

import android.app.Activity
import android.widget.ImageView

import com.evrelor.extrafm.R

/**
 * Looks the view up anew each time; the plugin caches it.
 */
val Activity.imageViewDetailsAppLogo: ImageView get() = findViewById(R.id.imageViewDetailsAppLogo)
