/*
 * Shows a screen of social rows, each of which broadcasts its profile link when tapped. Every
 * click listener funnels into one helper that packs the link into an intent. That intent uses the
 * action and extra key defined on ExtraDataService and goes out through the app-wide broadcast
 * manager. The fragment starts no activity itself, so opening the link is left to whatever
 * receives that broadcast. It also reports its screen id and title, and always allows back
 * presses.
 */
package com.evrelor.extrafm.social

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.sendIntent
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.root.contract.BaseScreen
import com.evrelor.extrafm.root.contract.HardwareButtons
import com.evrelor.extrafm.services.ExtraDataService

class SocialFragment : Fragment(), BaseScreen, HardwareButtons {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_social, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each row id must exist in fragment_social, or findViewById returns null and the click
        // setup throws.
        view.findViewById<LinearLayout>(R.id.socialFacebook).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                openLink("https://www.facebook.com/SampleStation/")
            }
        })
        view.findViewById<LinearLayout>(R.id.socialInstagram).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                openLink("https://www.instagram.com/sample_station/")
            }
        })
        view.findViewById<LinearLayout>(R.id.socialYoutube).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                openLink("https://www.youtube.com/SampleStation")
            }
        })
        view.findViewById<LinearLayout>(R.id.socialSoundCloud).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                openLink("https://soundcloud.com/sample-station")
            }
        })
        view.findViewById<LinearLayout>(R.id.socialTikTok).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                openLink("https://www.tiktok.com/@samplestation")
            }
        })
    }

    /**
     * Builds an intent with the clicked-social action, puts the link under EXTRA_SOCIAL_URL, and
     * sends it through the app's shared broadcast manager. A null link is accepted and stored in
     * the extra as null.
     */
    private fun openLink(socialLink: String?) {
        val intent = Intent(ExtraDataService.INTENT_FILTER_CLICKED_SOCIAL_ENTRY)
        intent.putExtra(ExtraDataService.EXTRA_SOCIAL_URL, socialLink)
        ExtraApp.broadcastManager.sendIntent(intent)
    }

    /**
     * Always returns true, so back presses are never blocked while this screen is shown.
     */
    override fun allowBackPressed(): Boolean {
        return true
    }

    /**
     * Returns the shared social-feed constant as this screen's id, not a value defined locally.
     */
    override fun getScreenId(): Int {
        return Constants.SCREEN_SOCIAL_FEED
    }

    override fun getScreenTitleId(): Int {
        return R.string.screen_title_social
    }
}
