/*
 * Tells DiffUtil how two ShopItemDto lists differ by matching rows purely by index. With 3 old and
 * 5 new items, rows 0 to 2 count as the same and unchanged, and rows 3 and 4 count as inserted.
 */
package com.evrelor.extrafm.shop

import androidx.recyclerview.widget.DiffUtil

import com.evrelor.extrafm.services.network.model.ShopItemDto

class ShopDiffCallback(private val oldItems: List<ShopItemDto>, private val newItems: List<ShopItemDto>) : DiffUtil.Callback(){

    override fun getOldListSize(): Int { return oldItems.size }
    override fun getNewListSize(): Int { return newItems.size }
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldItemPosition == newItemPosition
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldItemPosition == newItemPosition

}
