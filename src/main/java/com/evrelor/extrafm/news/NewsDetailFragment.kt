/*
 * Shows one article in full. onCreate reads a Parcelable ArticleDto from the arguments under
 * SCREEN_NEWS_DETAIL_KEY. onCreateView looks up the image, title, body and date views and fills
 * them from that article, and onViewCreated adds overscroll to the ScrollView. Building its view
 * also sets NewsRootFragment.currentPageId to the detail page. As a NewsView it reports the news
 * title and feed screen id, returns false from allowBackPressed, and ignores toggleNoDataView.
 */
package com.evrelor.extrafm.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.glideLoadRemote
import com.evrelor.extrafm.news.contract.NewsView
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.services.model.ArticleDto
import com.evrelor.extrafm.util.DateConverter
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class NewsDetailFragment : Fragment(), NewsView{

    private var mArticle : ArticleDto? = null
    private lateinit var mImageView : ImageView
    private lateinit var mTitleTextView : TextView
    private lateinit var mContentTextView : TextView
    private lateinit var mDateTextView : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null when there are no arguments or no value under the key, and loadArticle then
        // leaves every view as the layout defines it.
        mArticle = arguments?.getParcelable(Constants.SCREEN_NEWS_DETAIL_KEY)
    }

    override fun getScreenTitleId(): Int {
        return R.string.screen_title_news
    }

    override fun getScreenId(): Int {
        return Constants.SCREEN_NEWS_FEED
    }

    override fun allowBackPressed(): Boolean {
        return false
    }

    override fun toggleNoDataView(show: Boolean) {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The shared static is overwritten by whichever child last built its view, so NewsFragment
        // sets it back to the root page when it is shown again after a back press.
        NewsRootFragment.currentPageId = NewsRootFragment.DETAIL_PAGE_ID

        val view = layoutInflater.inflate(R.layout.fragment_news_detail, container, false)
        mImageView = view.findViewById(R.id.imageViewArticle)
        mTitleTextView = view.findViewById(R.id.textViewTitle)
        mContentTextView = view.findViewById(R.id.textViewContent)
        mDateTextView = view.findViewById(R.id.textViewDate)

        // This must follow the four findViewById assignments, because reading a lateinit field
        // before it is set throws UninitializedPropertyAccessException.
        loadArticle(mArticle)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView succeeds here because onCreateView has already returned a non-null view.
        OverScrollDecoratorHelper.setUpOverScroll(requireView().findViewById<ScrollView>(R.id.scrollViewNewsDetail))

    }

    private fun loadArticle(article: ArticleDto?) {
        article?.let {
            mImageView.glideLoadRemote(it.image_url)
            mTitleTextView.text = it.title
            mContentTextView.text = it.body
            mDateTextView.text = DateConverter.getHRConvertedDate(it.created_at)
        }
    }

}
