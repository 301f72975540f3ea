/*
 * Tests the logged-in profile page. setUp logs in through TestHost, and userPage starts
 * ProfileActivity and waits for UserFragment in profile_container. The tests edit the email,
 * change the password, log out, pick an avatar and open the collection. They check the views,
 * ExtraDataService.user, the server's request log and, through stored(), the database row of the
 * logged-in user.
 */
package com.evrelor.extrafm.profile

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.TestHost
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.util.Crypto

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserPageTest {

    @Before
    fun setUp() {
        TestHost.freshProcess()
        assertEquals(0, TestHost.logIn())
    }

    @After
    fun tearDown() = TestHost.finish()

    /**
     * Takes a controller so that leavingThePageWhileItLoadsOrAnimatesIsQuiet can later pause, stop
     * and destroy the same activity; by default a new controller is built.
     */
    private fun userPage(page: ActivityController<ProfileActivity> = Robolectric.buildActivity(ProfileActivity::class.java)): ProfileActivity = TestHost.start(page).also {
        TestHost.idleUntil { it.supportFragmentManager.findFragmentById(R.id.profile_container) is UserFragment }
    }

    private fun stored() = TestHost.offMain { ExtraApp.extraDb.userDao().getUserBy(ExtraApp.sharedPrefs.loggedInUserId) }

    /**
     * imageViewEditProfile is clicked both before and after the text is set, with the main looper
     * run after each click; the second click is the one that submits the edit.
     */
    private fun ProfileActivity.editEmail(email: String) {
        findViewById<View>(R.id.imageViewEditProfile).performClick()
        TestHost.idle()
        findViewById<EditText>(R.id.textViewUserEmailValue).setText(email)
        findViewById<View>(R.id.imageViewEditProfile).performClick()
        TestHost.idle()
    }

    @Test
    fun theNewEmailIsKept() {
        val activity = userPage()
        assertEquals("Maja", activity.findViewById<TextView>(R.id.textViewUserFirstNameValue).text.toString())
        activity.editEmail("maja.nova@radio.test")
        TestHost.idleUntil { stored().email == "maja.nova@radio.test" }
        assertEquals("maja.nova@radio.test", ExtraDataService.user.email)
        assertEquals("maja.nova@radio.test", activity.findViewById<TextView>(R.id.textViewUserEmailValue).text.toString())
    }

    @Test
    fun anInvalidEmailIsRefusedWithoutARequest() {
        val activity = userPage()
        // Records the request count before the edit, so drop() below looks only at requests made
        // after it.
        val requests = TestHost.server.requests.size
        activity.editEmail("maja-at-radio")
        assertEquals(activity.getString(R.string.toast_profile_invalid_email), ShadowToast.getTextOfLatestToast())
        TestHost.idle()
        assertTrue(TestHost.server.requests.drop(requests).none { it.endsWith("/user/update") })

        // After the refusal a single click submits, so the page stays in edit mode with the field
        // open for correction.
        activity.findViewById<EditText>(R.id.textViewUserEmailValue).setText("maja.nova@radio.test")
        activity.findViewById<View>(R.id.imageViewEditProfile).performClick()
        TestHost.idleUntil { stored().email == "maja.nova@radio.test" }
    }

    @Test
    fun leavingThePageWhileItLoadsOrAnimatesIsQuiet() {
        // Holds the shop-items request so it is still open when the activity is destroyed.
        // Releasing the path afterwards lets the late response arrive and fill shopGroups after
        // the page is gone, and the test has no other assertion than that this and the final idle
        // complete.
        TestHost.server.heldPaths.add("/rest/api/shop/items")
        val page = Robolectric.buildActivity(ProfileActivity::class.java)
        val activity = userPage(page)
        activity.findViewById<View>(R.id.layoutContainerAvatars).performClick()
        page.pause().stop().destroy()
        // Advances the main looper's clock by one second, so the animation frames queued by the
        // click run after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        TestHost.server.heldPaths.clear()
        TestHost.idleUntil { ExtraDataService.shopGroups.isNotEmpty() }
        TestHost.idle()
    }

    @Test
    fun aRecreatedPageOpensItsCollectionOnTheFirstTap() {
        val activity = userPage()
        val page = activity.supportFragmentManager.findFragmentById(R.id.profile_container)!!
        activity.findViewById<View>(R.id.layoutContainerAvatars).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Detaching and reattaching rebuilds the page's view after the collection was opened. The
        // next tap must open the collection again, which the guideline's begin offset, equal to
        // profile_detail_collection_height, confirms.
        activity.supportFragmentManager.beginTransaction().detach(page).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(page).commitNow()
        activity.findViewById<View>(R.id.layoutContainerAvatars).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val guide = activity.findViewById<View>(R.id.guidelineProfileCollectionSeparator).layoutParams as ConstraintLayout.LayoutParams
        assertEquals(activity.resources.getDimension(R.dimen.profile_detail_collection_height).toInt(), guide.guideBegin)
    }

    @Test
    fun aPasswordChangeIsStoredEncrypted() {
        val activity = userPage()
        activity.findViewById<Button>(R.id.buttonChangePassword).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.textViewPasswordChangeOldValue).setText("slusaj123")
        dialog.findViewById<EditText>(R.id.textViewPasswordChangeNewValue).setText("novaLozinka1")
        dialog.findViewById<EditText>(R.id.textViewPasswordChangeNewValueConfirm).setText("novaLozinka1")
        dialog.findViewById<Button>(R.id.buttonUpdatePasswordConfirm).performClick()
        // Waits until the stored row decrypts to the new password; the next line checks that it is
        // not stored as typed.
        TestHost.idleUntil { Crypto.decrypt(stored().password) == "novaLozinka1" }
        assertTrue(stored().password != "novaLozinka1")
        assertEquals(0, TestHost.logIn(password = "novaLozinka1"))
    }

    @Test
    fun logOutClearsTheStoredIdAndShowsTheLogInForm() {
        val activity = userPage()
        activity.findViewById<Button>(R.id.buttonLogOut).performClick()
        TestHost.idle()
        assertEquals(ExtraApp.sharedPrefs.UNKNOWN_USER_ID, ExtraApp.sharedPrefs.loggedInUserId)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.profile_container) is LoginFragment)
    }

    @Test
    fun choosingAnAvatarUpdatesTheUser() {
        val activity = userPage()
        // The owned-avatar count is filled in after the page appears, so the collection is opened
        // only once the count shows 2.
        TestHost.idleUntil { activity.findViewById<TextView>(R.id.textViewAvatarsAmount).text == "2" }
        activity.findViewById<View>(R.id.layoutContainerAvatars).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val avatars = activity.findViewById<RecyclerView>(R.id.recyclerViewOwnedAvatars)
        TestHost.idleUntil { avatars.findViewHolderForAdapterPosition(0) != null }
        avatars.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageViewSticker).performClick()
        // Picking the first owned avatar sets avatarId to 2 both in memory and in the database,
        // and the avatar URL ends in the matching image path.
        TestHost.idleUntil { ExtraDataService.user.avatarId == 2 }
        assertEquals(2, stored().avatarId)
        assertTrue(ExtraDataService.user.avatarUrl.endsWith("/avatars/headphones.png"))
    }
}
