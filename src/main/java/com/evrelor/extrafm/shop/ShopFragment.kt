/*
 * Shows the shop as a vertical list and routes item taps into a purchase flow. A ShopPresenter,
 * created with each view, reloads the shop on every resume and reports back through the ShopView
 * methods. A local broadcast receiver, registered while the view exists, refreshes the adapter
 * when an item is purchased or shop data is fetched. A tap opens a non-cancelable
 * PurchaseItemDialog only for a logged-in user who does not own the item and has enough credits.
 */
package com.evrelor.extrafm.shop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.toast
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.model.ShopGroupDto
import com.evrelor.extrafm.shop.contract.ShopView

import kotlinx.android.synthetic.main.fragment_shop.*

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class ShopFragment : Fragment(), ShopView {

    /**
     * Created with the fragment rather than the view, so the same adapter is reattached each time
     * the view is recreated.
     */
    private val mAdapter = ShopItemsAdapter { shopItemClicked(it) }
    private lateinit var presenter: ShopPresenter
    /**
     * The intent contents are ignored; either registered action just triggers notifyDataReload.
     */
    private val mShopDataListener = object: BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            notifyDataReload()
        }
    }

    override fun onCreditPurchaseSuccess(amount: Int) {
        context?.let {
            it.toast(message = getString(R.string.text_transaction_was_successful, amount))
        }
    }

    override fun onCreditPurchaseFailure(reason: String, amount: Int) {
        // The reason is not used here; only the amount goes to the presenter before the failure
        // toast.
        presenter.storeCreditsThatWereFailedLocallyAndSendUpdateWhenPossible(amount)
        context?.toast(R.string.toast_failed_to_update_pb_server_with_credits)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new presenter is made each time the view is created, paired with cleanUp in
        // onDestroyView.
        presenter = ShopPresenter(this)
        return layoutInflater.inflate(R.layout.fragment_shop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        val i = IntentFilter()
        i.addAction(ExtraDataService.INTENT_FILTER_SHOP_ITEM_PURCHASED)
        i.addAction(ExtraDataService.INTENT_FILTER_SHOP_DATA_FETCHED)
        // Registered here and unregistered in onDestroyView, so shop broadcasts reach the fragment
        // only while its view exists.
        ExtraApp.broadcastManager.registerReceiver(mShopDataListener, i)
    }

    override fun onResume() {
        super.onResume()
        presenter.loadShop()
    }

    override fun onDestroyView() {
        ExtraApp.broadcastManager.unregisterReceiver(mShopDataListener)
        presenter.cleanUp()
        super.onDestroyView()
    }

    private fun setupRecyclerView() {
        recyclerViewShopGroup.layoutManager = LinearLayoutManager(context)
        recyclerViewShopGroup.itemAnimator = DefaultItemAnimator()
        recyclerViewShopGroup.setHasFixedSize(true)
        recyclerViewShopGroup.adapter = mAdapter
        OverScrollDecoratorHelper.setUpOverScroll(recyclerViewShopGroup, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)
    }

    override fun notifyDataReload() {
        // Posted to the UI thread because RecyclerView adapter changes must happen there. If the
        // fragment has no activity, the reload is skipped.
        activity?.runOnUiThread {
            mAdapter.flashData()
            mAdapter.notifyDataSetChanged()
        }
    }

    private fun shopItemClicked(shopItem: ShopGroupDto) {
        if (ExtraApp.isUserLoggedIn()) {
            // Tapping an item already in userOwnedItems does nothing and shows no message.
            if (!ExtraDataService.userOwnedItems.contains(shopItem.id)) {
                // Credits equal to the price are enough: 100 credits can buy an item priced 100.
                if (ExtraDataService.user.creditsCurrent >= shopItem.price) {
                    activity?.let { activity ->
                        PurchaseItemDialog(activity, shopItem).apply {
                            // Back presses and outside taps do not close the dialog. It closes
                            // through its cancel button or a successful purchase.
                            setCancelable(false)
                            show()
                        }
                    }
                } else {
                    context?.toast(R.string.toast_not_enough_minerals)
                }
            }
        } else {
            context?.toast(R.string.toast_shop_login_to_buy)
        }
    }

    override fun toggleNoDataView(show: Boolean) {
        activity?.runOnUiThread {
            // The ?. skips the update when the synthetic lookup finds no view, such as after the
            // view is destroyed.
            textViewNoShopItemsToShow?.visibility = if (show) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    override fun allowBackPressed(): Boolean { return true }

    override fun getScreenId(): Int { return Constants.SCREEN_SHOP }

    override fun getScreenTitleId(): Int { return R.string.screen_title_shop }
}
