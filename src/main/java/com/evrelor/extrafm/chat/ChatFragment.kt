/*
 * Runs the chat screen: it inflates the chat layout, sets up a vertical message list and a
 * horizontal sticker strip, and passes send, sticker and scroll actions to a ChatPresenter created
 * once the view exists. Three local broadcast receivers are registered in onViewCreated and
 * removed in onDestroyView; they reload stickers, show or hide a connecting banner, and redraw the
 * message list. Three flags hold shared state: whether the new-message panel is open, whether the
 * connecting banner blocks sending, and whether text or sticker input is showing. The panel and
 * the go-to-top button slide by lazily built ValueAnimators, where start and reverse stand for
 * opposite moves. Presenter callbacks that touch views post their work through runOnUiThread.
 */
package com.evrelor.extrafm.chat

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evrelor.extrafm.R
import com.evrelor.extrafm.chat.contract.ChatView
import com.evrelor.extrafm.extensions.toast
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

/**
 * Serves as the click listener for four buttons and as the keyboard-collapse listener for the
 * input field.
 */
class ChatFragment : Fragment(), ChatView, KeyInterceptorEditText.KeyboardCollapseListener, View.OnClickListener {


	/**
	 * Registered for both the shop purchase and the shop data fetched actions, so either one
	 * reloads the sticker strip from ExtraDataService.stickers.
	 */
	private val mStickerLoadedListener = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			mChatStickerAdapter.loadItems(ExtraDataService.stickers)
		}
	}
	/**
	 * A tapped sticker is refused with a toast while the connecting banner is up; otherwise the
	 * panel and keyboard close before the presenter sends the sticker.
	 */
	private val mChatStickerAdapter = ChatStickersAdapter({
		if (mIsChatConnectingShown) {
			context?.toast(R.string.toast_cant_send_message_without_internet)
		} else {
			hideNewMessageUi()
			hideSoftKeyboard()
			presenter.sendSticker(it)
		}
	})
	private var mIsNewMessageUiVisible = false
	private var mIsChatConnectingShown = false
	/**
	 * Starts true, so the first showTextInput call does nothing and the first showSmileyInput call
	 * reveals the sticker container.
	 */
	private var mIsTextInputShown = true
	private val mChatConnectionListener = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			// If the intent has no extras, state is null; null and any unlisted value match no
			// branch, so the banner is left as it is.
			val state = intent.extras?.getInt(ExtraDataService.EXTRA_CHAT_CONNECTION)
			when (state) {
				ExtraDataService.CHAT_CONNECTED -> hideChatConnecting()
				ExtraDataService.CHAT_DISCONNECTED -> showChatConnecting()
			}
		}
	}
	private val userUpdateListener = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			// The activity check skips the redraw when the fragment has no activity; when it runs,
			// the whole list is rebound with notifyDataSetChanged.
			if (activity != null) {
				requireView().findViewById<RecyclerView?>(R.id.recyclerViewChat)?.run {
					adapter?.notifyDataSetChanged()
				}
			}
		}
	}
	/**
	 * Called from setupChatRecycler, so it runs during initiate after the view is inflated.
	 */
	private fun setupChatStickerView() {
		requireView().findViewById<RecyclerView>(R.id.recyclerViewStickers).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
		requireView().findViewById<RecyclerView>(R.id.recyclerViewStickers).itemAnimator = DefaultItemAnimator()
		requireView().findViewById<RecyclerView>(R.id.recyclerViewStickers).setHasFixedSize(true)
		requireView().findViewById<RecyclerView>(R.id.recyclerViewStickers).adapter = mChatStickerAdapter
	}
	override fun toggleMessageUi() {
		if (mIsNewMessageUiVisible) {
			hideNewMessageUi()
		} else {
			showNewMessageUi()
		}
	}
	/**
	 * The flag set here is what onClick and the sticker callback read to block sending.
	 */
	override fun showChatConnecting() {
		mIsChatConnectingShown = true
		val connectingUi = requireView().findViewById<LinearLayout>(R.id.layoutChatConnecting)
		connectingUi.visibility = View.VISIBLE
	}
	override fun hideChatConnecting() {
		mIsChatConnectingShown = false
		val connectingUi = requireView().findViewById<LinearLayout>(R.id.layoutChatConnecting)
		connectingUi.visibility = View.GONE
	}
	override fun showNewMessageUi() {
		mIsNewMessageUiVisible = true
		mNewMessageLayoutAnimator.start()
		// Focus goes to the input field before the keyboard is asked to show, so the keyboard
		// opens on an already focused field.
		requireView().findViewById<KeyInterceptorEditText>(R.id.editTextInput).requestFocus()
		showSoftKeyboard()
	}
	override fun hideNewMessageUi() {
		mIsNewMessageUiVisible = false
		// Reversing runs the panel from 0 back to minus its height; showTextInput then hides the
		// sticker container, so the panel reopens in text mode.
		mNewMessageLayoutAnimator.reverse()
		requireView().findViewById<KeyInterceptorEditText>(R.id.editTextInput).clearFocus()
		showTextInput()
	}
	/**
	 * Read from dimens in initiate; it must be set before the lazy go-to-top animator is first
	 * used, because the animator copies it when created.
	 */
	private var mGoToTopTravelXDistance = 0f
	private val mGoToTopButtonAnimator by lazy { setupGoToTopAnimator() }
	private var mConnectingLayoutHeight = 0f
	private var mNewMessageLayoutHeight = 0f
	/**
	 * Lazy, so the animator is built on first use, after initiate has set mNewMessageLayoutHeight
	 * instead of keeping its initial 0.
	 */
	private val mNewMessageLayoutAnimator by lazy { setupNewMessageAnimator() }
	private lateinit var presenter: ChatPresenter
	private lateinit var chatAdapter: ChatMessageAdapter
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_chat, container, false)
	}
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// initiate runs before the receivers are registered, so the presenter and lists exist
		// before any broadcast reaches this fragment.
		initiate()
		val filter = IntentFilter()
		filter.addAction(ExtraDataService.INTENT_FILTER_SHOP_ITEM_PURCHASED)
		filter.addAction(ExtraDataService.INTENT_FILTER_SHOP_DATA_FETCHED)
		val chatFilter = IntentFilter(ExtraDataService.INTENT_FILTER_CHAT_CONNECTION_CHANGED)
		ExtraApp.broadcastManager.registerReceiver(mStickerLoadedListener, filter)
		ExtraApp.broadcastManager.registerReceiver(mChatConnectionListener, chatFilter)
		ExtraApp.broadcastManager.registerReceiver(userUpdateListener, IntentFilter(ExtraDataService.INTENT_FILTER_USER_UPDATED))
	}
	private fun initiate() {
		mGoToTopTravelXDistance =
			resources.getDimension(R.dimen.go_to_top_button_x_travel_distance)
		// The button starts shifted by the full travel distance, which matches the end value of
		// its animator.
		requireView().findViewById<ImageButton>(R.id.buttonGoToTop).translationX = mGoToTopTravelXDistance
		mNewMessageLayoutHeight = resources.getDimension(R.dimen.new_message_layout_height)
		// The panel starts shifted up by its own height, which matches the first value of its
		// animator.
		requireView().findViewById<View>(R.id.newMessageUi).translationY = -mNewMessageLayoutHeight
		requireView().findViewById<ImageButton>(R.id.buttonNewMessageAbcInput).setOnClickListener(this)
		requireView().findViewById<ImageButton>(R.id.buttonNewMessageSmileyInput).setOnClickListener(
			this
		)
		requireView().findViewById<ImageButton>(R.id.buttonNewMessageSend).setOnClickListener(this)
		requireView().findViewById<ImageButton>(R.id.buttonGoToTop).setOnClickListener(this)
		// The list and its adapter are attached before the presenter is created and asked to load
		// messages.
		setupChatRecycler()
		presenter = ChatPresenter(this)
		presenter.loadMessages()
	}
	/**
	 * The keyboard listener and the presenter's scroll listener are active only from onResume to
	 * onPause; onPause removes both.
	 */
	override fun onResume() {
		super.onResume()
		requireView().findViewById<KeyInterceptorEditText>(R.id.editTextInput).setKeyboardListener(
			this
		)
		requireView().findViewById<RecyclerView>(R.id.recyclerViewChat).addOnScrollListener(presenter)
	}
	override fun onPause() {
		super.onPause()
		requireView().findViewById<KeyInterceptorEditText>(R.id.editTextInput).removeKeyboardListener()
		requireView().findViewById<RecyclerView>(R.id.recyclerViewChat).removeOnScrollListener(presenter)
	}
	override fun onDestroyView() {
		// Unregisters the three receivers from onViewCreated and cleans up the presenter before
		// super.onDestroyView.
		ExtraApp.broadcastManager.unregisterReceiver(mStickerLoadedListener)
		ExtraApp.broadcastManager.unregisterReceiver(mChatConnectionListener)
		ExtraApp.broadcastManager.unregisterReceiver(userUpdateListener)
		presenter.cleanUp()
		super.onDestroyView()
	}
	/**
	 * Runs from 0 to the travel distance with the default duration. If the distance is 48, start
	 * moves translationX 0 to 48 and reverse moves it 48 to 0.
	 */
	private fun setupGoToTopAnimator(): ValueAnimator {
		val valueAnimator = ValueAnimator.ofFloat(
			0f,
			mGoToTopTravelXDistance
		)
		valueAnimator.addUpdateListener { valueAnimator: ValueAnimator ->
			val animatedValue = valueAnimator.animatedValue as Float
			requireView().findViewById<ImageButton>(R.id.buttonGoToTop)?.translationX =
				animatedValue
		}
		return valueAnimator
	}
	private fun setupConnectingLayoutAnimator(): ValueAnimator {
		val valueAnimator = ValueAnimator.ofFloat(-mConnectingLayoutHeight, 0f)
		valueAnimator.duration = 250
		valueAnimator.addUpdateListener { valueAnimator: ValueAnimator ->
			val animatedValue = valueAnimator.animatedValue as Float
			requireView().findViewById<LinearLayout>(R.id.layoutChatConnecting)
				?.translationY = animatedValue
		}
		return valueAnimator
	}
	/**
	 * If the height is 120, start moves translationY from -120 to 0 so the panel slides down into
	 * view, and reverse moves it back to -120.
	 */
	private fun setupNewMessageAnimator(): ValueAnimator {
		val valueAnimator = ValueAnimator.ofFloat(-mNewMessageLayoutHeight, 0f)
		valueAnimator.duration = Constants.NEW_MESSAGE_LAYOUT_ANIMATION_DURATION_IN_MILLIS
		valueAnimator.addUpdateListener { valueAnimator: ValueAnimator ->
			val animatedValue = valueAnimator.animatedValue as Float
			requireView().findViewById<View>(R.id.newMessageUi)?.translationY = animatedValue
		}
		return valueAnimator
	}
	override fun onClick(v: View) {
		// Every click gives haptic feedback first; the button is then found by comparing the
		// clicked view with each looked-up button.
		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
		if (v == requireView().findViewById<ImageButton>(R.id.buttonNewMessageAbcInput)) {
			showTextInput()
		} else if (v == requireView().findViewById<ImageButton>(R.id.buttonNewMessageSmileyInput)) {
			showSmileyInput()
		} else if (v == requireView().findViewById<ImageButton>(R.id.buttonNewMessageSend)) {
			// While the connecting banner is up, only a toast is shown and the typed text stays in
			// the field.
			if (mIsChatConnectingShown) {
				context?.toast(R.string.toast_cant_send_message_without_internet)
			} else {
				hideNewMessageUi()
				hideSoftKeyboard()
				// The text is read after the panel and keyboard are hidden; hiding the panel does
				// not clear the field.
				val input = requireView().findViewById<KeyInterceptorEditText>(R.id.editTextInput).text

				presenter.sendMessage(input.toString())
			}
		} else if (v == requireView().findViewById<ImageButton>(R.id.buttonGoToTop)) {
			smoothScrollToTopOfChat()
		} else {
			// Only the four buttons from initiate use this listener, so any other view throws.
			throw IllegalArgumentException("no such button found")
		}
	}
	private fun showSmileyInput() {
		// The flag check makes repeat calls do nothing; showTextInput below works the same way in
		// reverse.
		if (mIsTextInputShown) {
			mIsTextInputShown = false
			requireView().findViewById<LinearLayout>(R.id.stickerContainer).visibility = View.VISIBLE
		}
	}
	private fun showTextInput() {
		if (!mIsTextInputShown) {
			mIsTextInputShown = true
			requireView().findViewById<LinearLayout>(R.id.stickerContainer).visibility = View.GONE
		}
	}
	/**
	 * A collapsed keyboard closes the panel as well, so the input never stays open without a
	 * keyboard.
	 */
	override fun onKeyboardCollapsed() {
		hideNewMessageUi()
		hideSoftKeyboard()
	}
	override fun showChatMessages() {
		requireView().findViewById<RecyclerView?>(R.id.recyclerViewChat)?.run {
			adapter?.notifyDataSetChanged()
		}
	}
	private fun setupChatRecycler() {
		// The adapter takes ExtraDataService as its source, so notify calls redraw whatever that
		// service holds.
		chatAdapter = ChatMessageAdapter(ExtraDataService)
		requireView().findViewById<RecyclerView>(R.id.recyclerViewChat).layoutManager =
			LinearLayoutManager(context)
		requireView().findViewById<RecyclerView>(R.id.recyclerViewChat).setHasFixedSize(true)
		requireView().findViewById<RecyclerView>(R.id.recyclerViewChat).itemAnimator =
			DefaultItemAnimator()
		// Adds a vertical over-scroll bounce effect to the message list.
		OverScrollDecoratorHelper.setUpOverScroll(
			requireView().findViewById<RecyclerView>(R.id.recyclerViewChat),
			OverScrollDecoratorHelper.ORIENTATION_VERTICAL
		)
		requireView().findViewById<RecyclerView>(R.id.recyclerViewChat).adapter = chatAdapter
		setupChatStickerView()
	}
	override fun notifyChatMessageInserted(index: Int) {
		// Posted to the UI thread; the nullable lookup skips the notify when the view has no chat
		// list.
		activity?.runOnUiThread {
			requireView().findViewById<RecyclerView?>(R.id.recyclerViewChat)?.run {
				adapter?.notifyItemInserted(index)
			}
		}
	}
	override fun notifyChatMessageChanged(index: Int) {
		activity?.runOnUiThread {
			requireView().findViewById<RecyclerView>(R.id.recyclerViewChat).adapter?.notifyItemChanged(index)
		}
	}
	/**
	 * Does the same steps as the sticker adapter callback, but without the connecting-banner
	 * check.
	 */
	override fun notifyStickerClicked(stickerId: Int) {
		view?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
		hideNewMessageUi()
		hideSoftKeyboard()
		presenter.sendSticker(stickerId)
	}
	override fun showSoftKeyboard() {
		(activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
			InputMethodManager.SHOW_IMPLICIT,
			0
		)
	}
	override fun hideSoftKeyboard() {
		// Hides the keyboard by the input field's window token, so the field must still be in the
		// view tree.
		val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		imm.hideSoftInputFromWindow(
			requireView().findViewById<KeyInterceptorEditText>(R.id.editTextInput).windowToken,
			0
		)
	}
	/**
	 * Reversing returns the button to translationX 0, back in its shown place; hideGoToTopButton
	 * plays forward to slide it out by the travel distance.
	 */
	override fun showGoToTopButton() {
		mGoToTopButtonAnimator.reverse()
	}
	override fun hideGoToTopButton() {
		mGoToTopButtonAnimator.start()
	}
	override fun clearChatMessageField() {
		activity?.runOnUiThread {
			requireView().findViewById<KeyInterceptorEditText>(R.id.editTextInput).text?.clear()
		}
	}
	override fun smoothScrollToTopOfChat() {
		// Position 0 is the top of the list, so the list scrolls back to its first item.
		requireView().findViewById<RecyclerView>(R.id.recyclerViewChat).smoothScrollToPosition(0)
	}
	override fun showMessage(messageId: Int) {
		activity?.runOnUiThread {
			context?.toast(messageId)
		}
	}
	override fun showMessage(message: String) {
		activity?.runOnUiThread {
			context?.toast(message = message)
		}
	}
	/**
	 * Switches the text shown when there are no chat messages.
	 */
	override fun toggleNoDataView(show: Boolean) {
		activity?.runOnUiThread {
			requireView().findViewById<TextView?>(R.id.textViewNoChatToShow)?.run {
				visibility = if (show) View.VISIBLE else View.GONE
			}
		}
	}
	/**
	 * Gives the presenter, through ChatView, access to this fragment's resources.
	 */
	override fun getRes(): Resources {
		return resources
	}
	override fun allowBackPressed() = true
	override fun getScreenId() = Constants.SCREEN_CHAT
	override fun getScreenTitleId() = R.string.screen_title_chat
}
