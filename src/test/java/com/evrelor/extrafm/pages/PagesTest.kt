/*
 * Robolectric tests of the main screen's pages and header: the shows list and its thirty-minute
 * cache, the social and contact rows that hand off to other apps, the logo, the avatar and the
 * bottom bar. Each test starts from a fresh app state with the shows cache time set to 0. It
 * launches ScreenActivity through TestHost and, where needed, moves the ViewPager to a page by
 * index. Outgoing intents are read from the activity's shadow rather than started, and toasts are
 * read from ShadowToast.
 */
package com.evrelor.extrafm.pages

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.MotionEvent
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.evrelor.extrafm.R
import com.evrelor.extrafm.TestHost
import com.evrelor.extrafm.about.AboutActivity
import com.evrelor.extrafm.profile.ProfileActivity
import com.evrelor.extrafm.root.ScreenActivity
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.shows.ShowsRepository
import com.evrelor.extrafm.shows.ShowsViewModel
import com.evrelor.extrafm.ui.ExtraWidget

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PagesTest {

    @Before
    fun setUp() {
        TestHost.freshProcess()
        // A last update at time 0 leaves the shows cache expired. Each test therefore fetches
        // shows afresh instead of reusing what an earlier test cached in the same process.
        showsUpdatedAt(0L)
    }

    @After
    fun tearDown() = TestHost.finish()

    /**
     * showsLastUpdatedTime is private to the ShowsRepository object, so it is set by reflection.
     * The object itself is passed as the instance that owns the field.
     */
    private fun showsUpdatedAt(time: Long) = ShowsRepository::class.java.getDeclaredField("showsLastUpdatedTime")
        .apply { isAccessible = true }.setLong(ShowsRepository, time)

    private fun open(page: Int): ScreenActivity = TestHost.launch().also {
        it.findViewById<ViewPager>(R.id.viewPagerMain).currentItem = page
        TestHost.idle()
    }

    /**
     * Counts the show fetches the server has logged, so a test can tell a network load from a
     * cache hit.
     */
    private fun showRequests() = TestHost.server.requests.count { it == "GET /rest/api/shows" }

    @Test
    fun showsAreListedByPriorityInBigAndSmallRows() {
        val list = open(3).findViewById<RecyclerView>(R.id.recyclerViewShows)
        // Waits for the three shows. The rows are then scrolled into view one at a time, because
        // only laid-out rows have view holders.
        TestHost.idleUntil { list.adapter!!.itemCount == 3 }
        val rows = (0..2).map {
            list.scrollToPosition(it)
            TestHost.idleUntil { list.findViewHolderForAdapterPosition(it) != null }
            list.findViewHolderForAdapterPosition(it)!!.itemView
        }
        // The expected order follows the shows' priority, not their titles.
        assertEquals(listOf("Morning Coffee", "Evening Mix", "Weekend Top 20"), rows.map { it.findViewById<TextView>(R.id.textViewTitle).text.toString() })
        // Row 0 shows its host on the left, row 1 is the big row with a show image, and row 2 puts
        // the host on the right and hides the left one.
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.imageShowHostLeft).visibility)
        assertNotNull(rows[1].findViewById(R.id.imageShow))
        assertEquals(View.VISIBLE, rows[2].findViewById<View>(R.id.imageShowHostRight).visibility)
        assertEquals(View.GONE, rows[2].findViewById<View>(R.id.imageShowHostLeft).visibility)
    }

    @Test
    fun theShowsCacheServesForThirtyMinutes() {
        val before = showRequests()
        // The first load goes to the server. Waiting until the cache is no longer expired makes
        // sure the response has been stored.
        ShowsViewModel(ApiService.apiService, ShowsRepository).loadShows()
        TestHost.idleUntil { !ShowsRepository.isShowCacheTimeExpired() }
        ShowsViewModel(ApiService.apiService, ShowsRepository).apply { loadShows() }.also {
            // A second view model is served from the cache, so its list is already set right after
            // loadShows returns.
            assertEquals(3, it.showsList.value!!.size)
        }
        // Both loads together made only one request.
        assertEquals(before + 1, showRequests())

        // 31 minutes ago is just past the thirty-minute window, so the next load must ask the
        // server again.
        showsUpdatedAt(System.currentTimeMillis() - 31 * 60 * 1000L)
        ShowsViewModel(ApiService.apiService, ShowsRepository).loadShows()
        TestHost.idleUntil { showRequests() == before + 2 }
    }

    @Test
    fun aSocialRowOpensItsLink() {
        val activity = open(1)
        activity.findViewById<View>(R.id.socialInstagram).performClick()
        TestHost.idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.instagram.com/sample_station/", intent.dataString)
    }

    private fun firstContact(activity: ScreenActivity): View {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewContacts)
        TestHost.idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    @Test
    fun aContactRowPreparesAnEmail() {
        val activity = open(4)
        // Registers an invented mail app for text/plain ACTION_SEND, so the contact row finds an
        // app to handle its intent.
        val mail = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.mail"; name = "Compose" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), mail)
        firstContact(activity).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        // The first contact row addresses its mail to the assistant director's address taken from
        // the string resources.
        assertEquals(listOf(activity.getString(R.string.contact_assistent_director_email)), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun aContactRowWithNoMailAppSaysSo() {
        val activity = open(4)
        firstContact(activity).performClick()
        // With no registered handler, no activity starts and the row shows a toast instead.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(activity.getString(R.string.activity_contact_cannot_resolve_package_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theLogoOpensAboutAndALongPressShowsTheVersion() {
        val activity = TestHost.launch()
        activity.findViewById<View>(R.id.imageViewAppLogo).performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.imageViewAppLogo).performLongClick()
        assertEquals("Radio App v1.1.5 (42)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theAvatarOpensTheProfileOnAPageOtherThanTheTopList() {
        val activity = TestHost.launch()
        activity.findViewById<ViewPager>(R.id.viewPagerMain).setCurrentItem(0, false)
        // Tapped through the window instead of with performClick, so the test fails if another
        // view covers the avatar on this page.
        TestHost.tap(activity, activity.findViewById(R.id.imageViewPortrait))
        assertEquals(ProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun tappingTheBottomBarSelectsThatPage() {
        val activity = TestHost.launch()
        val bar = activity.findViewById<ExtraWidget>(R.id.bottomNavigationWidget)
        // x falls in the fourth fifth of the bar, which the asserts expect to select page 3. For
        // example, a 360px bar gives x = 252.
        val x = bar.width * 3.5f / 5
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
        TestHost.idle()
        assertEquals(3, activity.findViewById<ViewPager>(R.id.viewPagerMain).currentItem)
        assertEquals(3, bar.selectedItem)
        val switcher = activity.findViewById<TextSwitcher>(R.id.textSwitchScreenTitle)
        // The TextSwitcher may hold the new title in either of its children, so a match in any
        // child is accepted.
        assertTrue((0 until switcher.childCount).any { (switcher.getChildAt(it) as TextView).text == activity.getString(R.string.screen_title_shows) })
    }
}
