// Stand-in for the Kotlin Android Extensions accessors of item_shop_group_entry.xml (the compiler plugin is
// served only for Kotlin 1.4 and older): each view of the layout by its id, over findViewById.
package kotlinx.android.synthetic.main.item_shop_group_entry.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evrelor.extrafm.R

val View.imageViewShopGroupCover: ImageView get() = findViewById(R.id.imageViewShopGroupCover)
val View.textViewBuyGroup: TextView get() = findViewById(R.id.textViewBuyGroup)
val View.textViewGroupTitle: TextView get() = findViewById(R.id.textViewGroupTitle)
val View.textViewShopGroupPrice: TextView get() = findViewById(R.id.textViewShopGroupPrice)
val View.textViewShopGroupTitle: TextView get() = findViewById(R.id.textViewShopGroupTitle)
val View.viewTitleBorder: View get() = findViewById(R.id.viewTitleBorder)
