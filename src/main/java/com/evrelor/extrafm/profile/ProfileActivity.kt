/*
 * Hosts the profile screen: a circular portrait at the top and a container that holds either the
 * user fragment or the login fragment. onCreate loads the portrait and registers for user-updated
 * broadcasts. It then builds the presenter, whose initiate call picks the fragment through
 * showProfile or showLogin. Each broadcast reloads the portrait from the current user's avatar
 * URL. onDestroy unregisters the receiver and detaches the presenter, so the registration and the
 * presenter setup must stay paired with those teardown steps.
 */
package com.evrelor.extrafm.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat

import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.glideLoadLocalWithCircleCrop
import com.evrelor.extrafm.extensions.glideLoadRemoteWithCircleCrop
import com.evrelor.extrafm.profile.contract.ProfilePresenter
import com.evrelor.extrafm.profile.contract.ProfileView
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService

import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : AppCompatActivity(), ProfileView, View.OnClickListener {

    private var mPresenter: ProfilePresenter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        ViewCompat.setTransitionName(
                imageViewProfilePortrait,
                ViewCompat.getTransitionName(imageViewProfilePortrait)
        )

        // The choice depends on login state: a logged-out user gets the bundled placeholder
        // instead of a remote URL.
        loadProfilePicture()

        ExtraApp.broadcastManager
                .registerReceiver(mUserUpdateListener, IntentFilter(ExtraDataService.INTENT_FILTER_USER_UPDATED))

        mPresenter = ProfileActivityPresenter(this)
        mPresenter?.initiate()

    }

    private fun loadProfilePicture(){
        if (ExtraApp.isUserLoggedIn()) {
            imageViewProfilePortrait
                    .glideLoadRemoteWithCircleCrop(
                    ExtraDataService.user.avatarUrl)
        } else {
            imageViewProfilePortrait
                    .glideLoadLocalWithCircleCrop(R.drawable.img_avatar_placeholder)
        }
    }

    // Always loads the remote URL, because its only caller is the user-updated receiver.
    private fun updateProfilePicture(){
        imageViewProfilePortrait
                .glideLoadRemoteWithCircleCrop(
                ExtraDataService.user.avatarUrl)
    }

    override fun onClick(v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    // This is a property initializer, so it already exists when onCreate registers it, even though
    // it is declared lower in the class.
    private val mUserUpdateListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            updateProfilePicture()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ExtraApp.broadcastManager
                .unregisterReceiver(mUserUpdateListener)
        // The presenter built in onCreate drops its view reference in cleanUp, so it can no longer
        // call back into this destroyed activity.
        mPresenter?.cleanUp()
        mPresenter = null
    }

    // ***** implementation of ProfileView ***************************

    override fun showProfile(animate: Boolean) {

        val ft = supportFragmentManager.beginTransaction()

        // The profile slides in from the top and the login from the bottom. initiate passes false,
        // so the first screen appears without animation.
        if(animate) {
            ft.setCustomAnimations(R.anim.slide_in_top,
                    R.anim.slide_out_top)
        }

        // Uses replace rather than add, so the container holds only one of the user and login
        // fragments at a time.
        ft.replace(R.id.profile_container, UserFragment())
                .commit()

    }

    override fun showLogin(animate: Boolean) {

        val ft = supportFragmentManager.beginTransaction()

        if(animate) {
            ft.setCustomAnimations(R.anim.slide_in_bottom,
                    R.anim.slide_out_bottom)
        }
        ft.replace(R.id.profile_container, LoginFragment())
                .commit()
    }
}
