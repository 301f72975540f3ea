/*
 * Shows the about screen: sets its layout, re-applies the logo's transition name to the same view,
 * then loads the bundled app logo into it.
 */
package com.evrelor.extrafm.about

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.glideLoadLocal
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        ViewCompat.setTransitionName(
            imageViewDetailsAppLogo,
            ViewCompat.getTransitionName(imageViewDetailsAppLogo)
        )

        // Runs after setContentView, since the synthetic view reference needs the inflated layout.
        imageViewDetailsAppLogo.glideLoadLocal(R.drawable.img_extra_app_logo)
    }

}
