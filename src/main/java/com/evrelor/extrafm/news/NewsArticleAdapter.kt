/*
 * Keeps an in-memory list of articles for a RecyclerView. It inflates an item_news_article row per
 * item and binds the date, title, body and a rounded image. A click on a row passes that row's
 * article to the callback given to the constructor. The list is refilled by calling flashData to
 * clear it and then insertSingle for each article, and both tell the view what changed.
 */
package com.evrelor.extrafm.news

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.inflate
import com.evrelor.extrafm.services.model.ArticleDto
import com.evrelor.extrafm.util.DateConverter
import kotlinx.android.synthetic.main.item_news_article.view.*

class NewsArticleAdapter(private val mItemClick: (ArticleDto) -> Unit) : RecyclerView.Adapter<NewsArticleAdapter.ArticleViewHolder>(){

    private val mArticles = ArrayList<ArticleDto>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleViewHolder {
        val view = parent.inflate(R.layout.item_news_article)
        return ArticleViewHolder(view, mItemClick)
    }

    override fun onBindViewHolder(holder: ArticleViewHolder, position: Int) {
        val article = mArticles[position]
        holder.bindNewsArticle(article)
    }

    fun flashData(){
        this.mArticles.clear()
        this.notifyDataSetChanged()
    }

    fun insertSingle(article: ArticleDto){
        this.mArticles.add(article)
        // For an article not already in the list, indexOf finds the one just added at size - 1, so
        // the third insert notifies position 2.
        this.notifyItemInserted(mArticles.indexOf(article))
    }

    override fun getItemCount(): Int {
        return mArticles.size
    }

    class ArticleViewHolder(private val mView: View, val mItemClick: (ArticleDto) -> Unit) : RecyclerView.ViewHolder(mView){
        fun bindNewsArticle(article: ArticleDto){
            mView.textViewDate.text = DateConverter.getHRConvertedDate(article.created_at)
            mView.textViewTitle.text = article.title
            mView.textViewContent.text = article.body

            // CenterCrop first fills the target view, then RoundedCorners rounds the cropped
            // bitmap with a 32-pixel radius; reversing the order would round corners that the crop
            // then cuts off.
            val options = RequestOptions().transforms(CenterCrop(), RoundedCorners(32))
            Glide.with(mView.context)
                .load(article.image_url)
                .apply(options)
                .into(mView.imageViewArticle)

            // The listener is set again on every bind, so a recycled holder reports the article it
            // currently shows, not one bound earlier.
            mView.setOnClickListener {
                mItemClick(article)
            }
        }
    }
}
