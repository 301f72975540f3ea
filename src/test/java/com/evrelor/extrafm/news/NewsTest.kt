/*
 * Robolectric tests of the news page. Each test starts from a fresh app state, launches the main
 * screen, switches its pager to page 0 and watches the feed that the test server returns. They
 * check that a tapped post opens its article and moves the back-button guideline out, and that
 * back restores both the list and the guideline. They also check that a failing posts path shows
 * the no-data text and that dates are written in Croatian.
 */
package com.evrelor.extrafm.news

import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.evrelor.extrafm.R
import com.evrelor.extrafm.TestHost
import com.evrelor.extrafm.root.ScreenActivity
import com.evrelor.extrafm.util.DateConverter

import java.time.Duration
import java.util.TimeZone

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class NewsTest {

    @Before
    fun setUp() {
        // Resets the shared in-memory data and the server before each test, so one test's user or
        // failing paths do not reach the next.
        TestHost.freshProcess()
    }

    @After
    fun tearDown() = TestHost.finish()

    private fun openNews(): ScreenActivity = TestHost.launch().also {
        it.findViewById<ViewPager>(R.id.viewPagerMain).currentItem = 0
        TestHost.idle()
    }

    private fun ScreenActivity.newsRoot() = supportFragmentManager.fragments.first { it is NewsRootFragment }

    private fun ScreenActivity.backButtonShown(): Boolean {
        // Runs the main looper one second ahead, so the guideline's show or hide animation has
        // finished before it is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val guide = findViewById<View>(R.id.guideline).layoutParams as ConstraintLayout.LayoutParams
        // Counts as shown once the guideline begins past one back-button width. The shown
        // position, 8dp plus a button, always passes that width.
        return guide.guideBegin > resources.getDimensionPixelSize(R.dimen.back_button_size)
    }

    @Test
    fun aPostOpensItsArticleAndBackReturnsToTheList() {
        val activity = openNews()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewNews)
        // Waits for both posts and for row 0 to be laid out, since
        // findViewHolderForAdapterPosition returns null until the row exists.
        TestHost.idleUntil { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(0) != null }

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TestHost.idle()
        val detail = activity.newsRoot().childFragmentManager.findFragmentById(R.id.fragmentNewsRootLayout)
        assertTrue(detail is NewsDetailFragment)
        assertEquals("Summer festival on the waterfront", detail!!.requireView().findViewById<TextView>(R.id.textViewTitle).text.toString())
        assertTrue(detail.requireView().findViewById<TextView>(R.id.textViewContent).text.startsWith("Three days of live music"))
        assertTrue(activity.backButtonShown())
        // Shown, the guideline stands one button past its 8dp start, as without the animation.
        val shown = (activity.findViewById<View>(R.id.guideline).layoutParams as ConstraintLayout.LayoutParams).guideBegin
        // For example, at density 2 the 8dp start is 16px, so the guideline must begin at 16 plus
        // the button size in pixels.
        assertEquals((8 * activity.resources.displayMetrics.density).toInt() + activity.resources.getDimensionPixelSize(R.dimen.back_button_size), shown)

        activity.onBackPressed()
        TestHost.idle()
        assertTrue(activity.newsRoot().childFragmentManager.findFragmentById(R.id.fragmentNewsRootLayout) is NewsFragment)
        assertTrue(!activity.backButtonShown())
    }

    @Test
    fun aFailedFeedShowsTheNoDataText() {
        // Requests to the posts path fail on the server, so loadData publishes null and the page
        // falls back to its no-data text.
        TestHost.server.failingPaths.add("/rest/api/posts")
        val activity = openNews()
        TestHost.idleUntil { activity.findViewById<TextView>(R.id.textViewNoNewsToShow).visibility == View.VISIBLE }
    }

    @Test
    fun datesShowInCroatian() {
        val zone = TimeZone.getDefault()
        // Epoch 0 reads as 1 January 1970 00:00 only in UTC. The default zone is swapped for the
        // conversion and restored in finally, so other tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals("Četvrtak, 1 siječnja 1970 00:00", DateConverter.getHRConvertedDate(0))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
