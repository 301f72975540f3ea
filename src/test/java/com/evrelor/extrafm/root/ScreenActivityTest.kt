/*
 * Checks that the test application is ExtraApp, and that ScreenActivity, started through
 * TestHost.launch, shows a five-page ViewPager opened on index 2 with the top-list title.
 */
package com.evrelor.extrafm.root

import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.evrelor.extrafm.R
import com.evrelor.extrafm.TestHost

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreenActivityTest {

    @Before
    fun setUp() {
        TestHost.freshProcess()
    }

    @After
    fun tearDown() = TestHost.finish()

    @Test
    fun startsOnTheTopListWithFivePages() {
        assertTrue(RuntimeEnvironment.getApplication() is ExtraApp)
        val activity = TestHost.launch()

        val pager = activity.findViewById<ViewPager>(R.id.viewPagerMain)
        assertEquals(5, pager.adapter!!.count)
        // Index 2 is the middle of the five pages.
        assertEquals(2, pager.currentItem)
        // A TextSwitcher's currentView is the child now showing, so this reads the visible title.
        val title = activity.findViewById<android.widget.TextSwitcher>(R.id.textSwitchScreenTitle).currentView as TextView
        assertEquals(activity.getString(R.string.screen_title_top_list), title.text.toString())
    }
}
