// Stand-in for the Kotlin Android Extensions accessors of fragment_shop.xml (the compiler plugin is
// served only for Kotlin 1.4 and older): each view of the layout by its id, over findViewById.
package kotlinx.android.synthetic.main.fragment_shop

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R

/**
 * Throws without a view, where the plugin returns null.
 */
val Fragment.recyclerViewShopGroup: RecyclerView get() = requireView().findViewById(R.id.recyclerViewShopGroup)
val Fragment.textViewNoShopItemsToShow: TextView? get() = view?.findViewById(R.id.textViewNoShopItemsToShow)
