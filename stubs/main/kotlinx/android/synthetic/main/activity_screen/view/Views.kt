// Stand-in for the Kotlin Android Extensions accessors of activity_screen.xml (the compiler plugin is
// served only for Kotlin 1.4 and older): each view of the layout by its id, over findViewById.
package kotlinx.android.synthetic.main.activity_screen.view

import android.view.View
import android.widget.TextSwitcher

import com.evrelor.extrafm.R

val View.textSwitchScreenTitle: TextSwitcher get() = findViewById(R.id.textSwitchScreenTitle)
