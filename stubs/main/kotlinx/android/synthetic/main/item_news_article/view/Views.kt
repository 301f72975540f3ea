// Stand-in for the Kotlin Android Extensions accessors of item_news_article.xml (the compiler plugin is
// served only for Kotlin 1.4 and older): each view of the layout by its id, over findViewById.
package kotlinx.android.synthetic.main.item_news_article.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evrelor.extrafm.R

val View.imageViewArticle: ImageView get() = findViewById(R.id.imageViewArticle)
val View.textViewContent: TextView get() = findViewById(R.id.textViewContent)
val View.textViewDate: TextView get() = findViewById(R.id.textViewDate)
val View.textViewTitle: TextView get() = findViewById(R.id.textViewTitle)
