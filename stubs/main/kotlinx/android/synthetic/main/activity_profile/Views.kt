// Stand-in for the Kotlin Android Extensions accessors of activity_profile.xml (the compiler plugin is
// served only for Kotlin 1.4 and older): each view of the layout by its id, over findViewById.
package kotlinx.android.synthetic.main.activity_profile

import android.app.Activity
import android.widget.ImageView

import com.evrelor.extrafm.R

/**
 * Looks the view up anew each time; the plugin caches it.
 */
val Activity.imageViewProfilePortrait: ImageView get() = findViewById(R.id.imageViewProfilePortrait)
