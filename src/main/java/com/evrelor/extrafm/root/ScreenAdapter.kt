/*
 * Pager adapter that builds one screen fragment per position and records which one the pager
 * shows. The page count is fixed at construction from MainView.getNumberOfScreens. Positions map
 * to Constants screen codes 0 to 4. setPrimaryItem keeps mCurrentFragment pointing at the visible
 * page, so getCurrentFragment can return it, or null before any page is set.
 */
package com.evrelor.extrafm.root

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.evrelor.extrafm.contact.ContactFragment
import com.evrelor.extrafm.news.NewsRootFragment
import com.evrelor.extrafm.playlist.PlayListFragment
import com.evrelor.extrafm.root.contract.BaseScreen
import com.evrelor.extrafm.root.contract.MainView
import com.evrelor.extrafm.shows.ShowsFragment
import com.evrelor.extrafm.social.SocialFragment

/**
 * Adapter returns a fragment based on the currently chosen screen in navigation
 */
class ScreenAdapter(fragmentManager: FragmentManager, view: MainView) :  FragmentPagerAdapter(fragmentManager) {

	private var mCurrentFragment     : BaseScreen? = null
	private val mView                : MainView = view
	/**
	 * The starting value of 1 is always replaced in init.
	 */
	private var mNumberOfScreens: Int = 1

	init {
		mNumberOfScreens = view.getNumberOfScreens()
	}

	override fun getCount(): Int {
		return mNumberOfScreens // Number of screens
	}

	/**
	 * Each call returns a new fragment. FragmentPagerAdapter asks only when it holds no fragment
	 * for the position. Any position above 4 throws, so getNumberOfScreens must not exceed 5.
	 */
	override fun getItem(position: Int): Fragment {

		return when (position) {
			Constants.SCREEN_NEWS_FEED -> NewsRootFragment()
			Constants.SCREEN_SOCIAL_FEED -> SocialFragment()
			Constants.SCREEN_TOP_LIST -> PlayListFragment()
			Constants.SCREEN_SHOWS -> ShowsFragment()
			Constants.SCREEN_CONTACT -> ContactFragment()
			else -> throw IllegalStateException("Screen not found")
		}
	}

	override fun setPrimaryItem(container: ViewGroup, position: Int, anyType: Any) {
		if(anyType != mCurrentFragment)
			// This cast requires every page fragment to implement BaseScreen; otherwise it throws
			// ClassCastException.
			mCurrentFragment = anyType as BaseScreen
		super.setPrimaryItem(container, position, anyType)
	}

	fun getCurrentFragment(): BaseScreen? {
		return mCurrentFragment
	}
}
