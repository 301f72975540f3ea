/*
 * Lists news articles. onCreate gets a NewsViewModel scoped to this fragment and observes its
 * mArticleList. onViewCreated sets up the RecyclerView with the adapter, and onResume calls
 * loadData, so each return to the screen asks for fresh data. Every list that arrives replaces
 * what the adapter shows: it clears the adapter, toggles the no-data label and inserts the
 * articles one by one. Tapping a row swaps this fragment for a NewsDetailFragment holding the
 * article in the root container, adds it to the back stack and shows the toolbar back button.
 */
package com.evrelor.extrafm.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evrelor.extrafm.R
import com.evrelor.extrafm.news.contract.NewsView
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.root.ScreenActivity
import com.evrelor.extrafm.services.model.ArticleDto
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class NewsFragment : Fragment(), NewsView {

    override fun getScreenTitleId(): Int {
        return R.string.screen_title_news
    }

    override fun getScreenId(): Int {
        return Constants.SCREEN_NEWS_FEED
    }

    override fun allowBackPressed(): Boolean {
        return true
    }

    private lateinit var mNewsViewModel: NewsViewModel
    /**
     * The adapter belongs to the fragment, not to its view, so the same rows stay when the view is
     * rebuilt after returning from the detail page.
     */
    private val mArticleAdapter =
        NewsArticleAdapter { clickedArticleItem -> goToArticleDetail(clickedArticleItem) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is tied to this fragment, and the observer is added once here rather than
        // once per view, so view re-creation does not stack duplicate observers.
        mNewsViewModel = ViewModelProviders.of(this).get(NewsViewModel::class.java)

        /** Observably watch for data from NewsViewModel */
        mNewsViewModel.mArticleList.observe(this, Observer { articles: List<ArticleDto>? ->
            var noDataToShow: Boolean

            /** If data is loaded successfully in viewmodel, do a correct logic */
            if (articles != null && !articles.isEmpty()) {
                /** 1) Clean the Adapter */
                mArticleAdapter.flashData()
                // The adapter is emptied in both branches, so old rows never mix with a new
                // result; only the label differs.
                noDataToShow = false
            } else {
                // A null or empty result clears the previous rows too, leaving the no-data view.
                mArticleAdapter.flashData()
                noDataToShow = true
            }

            /** 2) Toggle no-results view */
            toggleNoDataView(noDataToShow)

            /** 3) POST the data to NewsArticleAdapter if exists */
            articles?.forEach { article ->
                mArticleAdapter.insertSingle(article)
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        /** Notify parent fragment (Root) that this is root child page */
        NewsRootFragment.currentPageId = NewsRootFragment.ROOT_PAGE_ID
        // This inflates with the fragment's own layoutInflater; the inflater passed in as a
        // parameter is not used.
        return layoutInflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including when the back stack pops back from the detail page,
        // so the list reloads each time it becomes visible.
        mNewsViewModel.loadData()
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerViewNews).layoutManager =
            LinearLayoutManager(context)

        // Fixed size tells RecyclerView that its bounds don't depend on its contents, so each
        // insertSingle notification updates rows without measuring the whole list again.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewNews).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewNews).itemAnimator =
            DefaultItemAnimator()


        OverScrollDecoratorHelper.setUpOverScroll(requireView().findViewById(R.id.recyclerViewNews), OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        requireView().findViewById<RecyclerView>(R.id.recyclerViewNews).adapter = mArticleAdapter
    }

    private fun goToArticleDetail(article: ArticleDto) {
        // fragmentManager is the manager that holds this fragment, which is the root's child
        // manager, so the replace below targets the root's container. When it is null, no
        // transaction runs, but the toolbar back button is still shown.
        val transaction = fragmentManager?.beginTransaction()
        val fragment = NewsDetailFragment()
        val bundle = Bundle()
        bundle.putParcelable(Constants.SCREEN_NEWS_DETAIL_KEY, article)
        fragment.arguments = bundle
        transaction?.apply {
            // The arguments are the enter, exit, pop-enter and pop-exit animations: the detail
            // enters from the left, the list exits right, the list returns with no animation and
            // the detail exits left on pop.
            setCustomAnimations(
                R.anim.enter_from_left,
                R.anim.exit_to_right,
                0,
                R.anim.exit_to_left
            )
            replace(R.id.fragmentNewsRootLayout, fragment)
            // Putting the transaction on the back stack lets a back press pop it and restore
            // NewsFragment in the container.
            addToBackStack(null)
            commit()
        }
        (activity as ScreenActivity).showToolbarBackButton(true)
    }

    override fun toggleNoDataView(show: Boolean) {
        // Posting to the UI thread lets callers from any thread change the view's visibility; with
        // no activity attached, nothing happens.
        activity?.runOnUiThread {
            requireView().findViewById<TextView>(R.id.textViewNoNewsToShow)?.visibility =
                if (show) View.VISIBLE else View.GONE
        }

    }


}
