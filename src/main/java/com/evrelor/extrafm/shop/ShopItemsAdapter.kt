package com.evrelor.extrafm.shop

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.glideLoadRemote
import com.evrelor.extrafm.extensions.inflate
import com.evrelor.extrafm.extensions.recolor
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.model.ShopGroupDto

import kotlinx.android.synthetic.main.item_shop_group_entry.view.*

/**
 * A recycler view adapter to display the three entry categories of the shop,
 * avatars, tickets, stickers
 */
class ShopItemsAdapter(

    /**
     * A click action to be called when the user selects a shop group
     */
    private val mItemClick: (ShopGroupDto) -> Unit

) : RecyclerView.Adapter<ShopItemsAdapter.ShopItemHolder>() {

    /**
     * A list of shop groups to be loaded into the recycler view
     */
    private val mShopGroups = ArrayList<ShopGroupDto>()

    /**
     * The shop group that is first in the list of displayed avatars
     * It needs to have a header that displays the name of the
     * avatars section
     */
    private var mLeadingAvatarGroup: ShopGroupDto? = null

    /**
     * The shop group that is first in the list of displayed stickers
     */
    private var mLeadingStickerGroup: ShopGroupDto? = null

    /**
     * The shop group that is first in the list of displayed tickets
     */
    private var mLeadingTicketGroup: ShopGroupDto? = null

    // Filling the list at construction means an adapter made after the shop has loaded shows data
    // without an extra call; if shopGroups is still empty the list stays empty.
    init {
        flashData()
    }

    /**
     * Loads all shops groups into the data set and sets the leading shop group
     * for avatars, stickers and tickets
     */
    fun flashData() {
        // Clearing first makes a repeated call rebuild the list instead of appending duplicates of
        // every group.
        mShopGroups.clear()

        // item type ids: 2 = avatars, 1 = stickers, 3 = tickets
        val avatarGroups = ExtraDataService.shopGroups.filter { it.shop_item_type_id == ExtraDataService.SHOP_TYPE_AVATAR }
        val stickerGroups = ExtraDataService.shopGroups.filter { it.shop_item_type_id == ExtraDataService.SHOP_TYPE_STICKER }
        val ticketGroups = ExtraDataService.shopGroups.filter { it.shop_item_type_id == ExtraDataService.SHOP_TYPE_TICKET }

        // firstOrNull leaves the leader null when a type has no groups, so that section simply
        // gets no header.
        mLeadingAvatarGroup = avatarGroups.firstOrNull()
        mLeadingStickerGroup = stickerGroups.firstOrNull()
        mLeadingTicketGroup = ticketGroups.firstOrNull()

        // The add order (avatars, stickers, tickets) sets the on-screen section order; each
        // leading group is the first of its run, so its header sits at the top of that section.
        mShopGroups.addAll(avatarGroups)
        mShopGroups.addAll(stickerGroups)
        mShopGroups.addAll(ticketGroups)
    }

    /**
     * Inflates the layout item_shop_group_entry in the view as view holder
     *
     * @param viewType - unused parameter from the RecyclerView.Adapter
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ShopItemHolder(
        parent.inflate(R.layout.item_shop_group_entry),
        mItemClick
    )

    /**
     * Returns the size of the data set
     */
    override fun getItemCount() = mShopGroups.size

    /**
     * Binds a given shop item to the given view holder
     */
    override fun onBindViewHolder(holder: ShopItemHolder, position: Int) {
        // Positions map straight into mShopGroups, so flashData must be followed by a notify call
        // or the counts reported to the RecyclerView go stale.
        holder.bindShopGroup(mShopGroups[position])
    }

    /**
     * A recycler view holder
     */
    inner class ShopItemHolder(

        /**
         * The inflated item view
         */
        private val mView: View,

        /**
         * The click action attached to the holder view
         */
        val mItemClick: (ShopGroupDto) -> Unit

    ) : RecyclerView.ViewHolder(mView) {

        /**
         * binds a shop group to the holder,
         * if the shop group owns a header in the list, it is handled as well
         * if the shop group is owned by the user, the buy button and the price are replaced
         */
        fun bindShopGroup(shopGroup: ShopGroupDto) {
            mView.textViewShopGroupTitle.text = shopGroup.name

            // if the shop group is already owned, hide the buy button and show it as owned
            if (ExtraDataService.userOwnedItems.contains(shopGroup.id)) {
                // Color, text and button visibility are set in both branches so a recycled holder
                // never mixes owned and for-sale state.
                mView.textViewShopGroupPrice.recolor(R.color.colorOwnedProduct)
                mView.textViewShopGroupPrice.text = mView.resources.getString(R.string.shop_group_owned)
                mView.textViewBuyGroup.visibility = View.GONE
            } else {
                mView.textViewBuyGroup.visibility = View.VISIBLE
                mView.textViewShopGroupPrice.recolor(R.color.colorAccent)
                mView.textViewShopGroupPrice.text = mView.resources
                    .getString(R.string.shop_group_price_template, shopGroup.price)
            }

            /**
             * Handles the headers for avatars, stickers and tickets
             */
            when (shopGroup.shop_item_type_id) {
                // A group with a type id other than 1, 2 or 3 leaves the header views as the
                // previous binding set them.
                ExtraDataService.SHOP_TYPE_STICKER ->
                    mLeadingStickerGroup?.id?.let { bindHandleHeader(it, shopGroup.id, R.string.shop_group_stickers) }
                ExtraDataService.SHOP_TYPE_AVATAR ->
                    mLeadingAvatarGroup?.id?.let { bindHandleHeader(it, shopGroup.id, R.string.shop_group_avatars) }
                ExtraDataService.SHOP_TYPE_TICKET ->
                    mLeadingTicketGroup?.id?.let { bindHandleHeader(it, shopGroup.id, R.string.shop_group_tickets) }
            }
            mView.imageViewShopGroupCover.glideLoadRemote(shopGroup.image_url)
            // The listener is replaced on every bind, so a click always reports the group
            // currently bound, not one from an earlier binding.
            mView.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                mItemClick(shopGroup)
            }
        }

        /**
         * Prepares headers for the given group id if the current group id matches
         * the leading group id for some item type
         * @param leadingId - the leading shop group of the item type section
         * @param currentId - the current shop group id the view holder is working on
         */
        private fun bindHandleHeader(leadingId: Int, currentId: Int, sectionNameResourceId: Int) {
            // Both branches must set visibility because holders are recycled; a holder that showed
            // a header for the leading group would otherwise keep it when rebound to a later
            // group.
            if (leadingId == currentId) {
                mView.textViewGroupTitle.visibility = View.VISIBLE
                mView.textViewGroupTitle.text = mView.resources.getString(sectionNameResourceId)
                mView.viewTitleBorder.visibility = View.VISIBLE
            } else {
                mView.textViewGroupTitle.visibility = View.GONE
                mView.viewTitleBorder.visibility = View.GONE
            }
        }
    }
}
