/*
 * Hosts the news section. Its layout holds fragmentNewsRootLayout, and the child fragment manager
 * puts NewsFragment there the first time; NewsFragment later replaces itself with
 * NewsDetailFragment. When the view is built again, it checks which child is on top and sets the
 * toolbar back button: hidden for the list, shown for the detail. The companion's currentPageId is
 * written by both children when they build their views.
 */
package com.evrelor.extrafm.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evrelor.extrafm.R
import com.evrelor.extrafm.news.contract.NewsView
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.root.ScreenActivity

class NewsRootFragment : Fragment() , NewsView{

    override fun getScreenTitleId(): Int {
        return R.string.screen_title_news
    }

    override fun getScreenId(): Int {
        return Constants.SCREEN_NEWS_FEED
    }

    override fun allowBackPressed(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        /**
         * Since this FRAGMENT is root page for NewsFragment,
         * we can load its childrens
         */
        val view = inflater.inflate(R.layout.fragment_news_root, container, false)
        // The commit only schedules the transaction, so NewsFragment is attached after this view
        // has been returned and its container exists.
        loadTheChildFragment()
        return view
    }

    private fun loadTheChildFragment(){

        /**
         * Check if there is any Fragment assigned
         * to root view, if null, load NewsFragment.
         * In our case its only NewsFragment
         */
        val topFragmentInStack = childFragmentManager.findFragmentById(R.id.fragmentNewsRootLayout)
        // This is null only on first creation; later, for example after a configuration change,
        // the child manager still holds the restored child, so no second NewsFragment is added.
        if(topFragmentInStack == null){
            with(childFragmentManager.beginTransaction()){
                replace(R.id.fragmentNewsRootLayout, NewsFragment())
                commit()
            }
        } else {
            if(topFragmentInStack is NewsFragment){
                delegateToggleBackButton(show = false, animate = false)
            }

            if(topFragmentInStack is NewsDetailFragment){
                delegateToggleBackButton(show = true, animate = true)
            }
        }
    }


    /**
     * Both branches cast the host to ScreenActivity, so this fragment must be attached to one when
     * the method runs.
     */
    private fun delegateToggleBackButton(show: Boolean, animate: Boolean){
        if(show){
            (activity as ScreenActivity).showToolbarBackButton(animate)
        }else{
            (activity as ScreenActivity).hideToolbarBackButton(animate)
        }
    }

    override fun toggleNoDataView(show: Boolean) {

    }

    companion object{
        const val ROOT_PAGE_ID = 0
        const val DETAIL_PAGE_ID = 1
        /**
         * JvmStatic exposes the accessors as static methods for Java callers; there is one value
         * for the whole process, shared by every instance.
         */
        @JvmStatic
        var currentPageId = ROOT_PAGE_ID
    }
}
