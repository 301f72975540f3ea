/*
 * Shows the current user's profile, keeps its fields in step with user-updated broadcasts,
 * forwards edit, logout and collection actions to a UserProfilePresenter, and moves two layout
 * guidelines to open the owned collection and to switch between avatars and stickers.
 * onViewCreated fills the fields, builds both animators from the new view's guideline params,
 * registers the broadcast receiver, then creates the presenter and asks it to load data.
 * onDestroyView unregisters the receiver, cancels both animators and drops the presenter. Two
 * boolean flags record where each guideline sits, and the toggle methods flip them in step with
 * the animator direction. Presenter callbacks that touch views either post to the UI thread or
 * check that a view still exists.
 */
package com.evrelor.extrafm.profile

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.database.model.UserDb
import com.evrelor.extrafm.extensions.glideLoadLocal
import com.evrelor.extrafm.extensions.recolor
import com.evrelor.extrafm.extensions.toast
import com.evrelor.extrafm.profile.contract.ProfileView
import com.evrelor.extrafm.profile.contract.UserProfileView
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.ui.ExtraEditText

//Fragment : main profile page, allows users to (a) see statistics (b) update account details (c) logout (d) change password (e) view collections
class UserFragment : Fragment(), UserProfileView, View.OnClickListener {

    /**
     * True once the collection guideline has been driven toward its expanded position; each
     * toggleOwnedCollection call flips it and uses it to choose between start and reverse.
     */
    private var mIsCollectionShown: Boolean = false
    /**
     * Null from onDestroyView until the next onViewCreated, and every call goes through ?., so
     * clicks during that window do not reach a presenter.
     */
    private var presenter: UserProfilePresenter? = null
    /**
     * True while the separator guideline is at the percent it held when the animator was built;
     * running the animator forward moves it to the stickers side.
     */
    private var mAvatarsVisible = true
    /**
     * Built for each view in onViewCreated, because setup calls requireView() and keeps that
     * view's guideline params. The captured start value is what the guideline holds then.
     */
    private lateinit var mCollectionRevealAnimator: ValueAnimator
    /**
     * Built the same way. Its start percent is read once, so later changes to the guideline's
     * layout percent are not picked up.
     */
    private lateinit var mAvatarStickerAnimator: ValueAnimator

    // Lifecycle override

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initUI and both animator setups call requireView(), so they can only run here or later,
        // never in onCreateView.
        initUI()
        // A new view starts with the collection closed on avatars, and animators of its own.
        mIsCollectionShown = false
        mAvatarsVisible = true
        mCollectionRevealAnimator = setupCollectionRevealAnimator()
        mAvatarStickerAnimator = setupAvatarStickerAnimator()
        // Paired with the unregister in onDestroyView, so reloadUserUI, which calls requireView(),
        // is only reached while a view exists.
        ExtraApp.broadcastManager.registerReceiver(mUserUpdateListener, IntentFilter(ExtraDataService.INTENT_FILTER_USER_UPDATED))

        // Create presenter
        presenter = UserProfilePresenter(this)
        // The presenter is assigned before loading starts, so callbacks such as
        // setupProfileItemRecyclers can hand it to the avatars adapter.
        presenter?.loadUserProfileData()
    }

    override fun onDestroyView() {
        // Unregistered first, so a broadcast arriving during teardown cannot reach requireView(),
        // which throws IllegalStateException once the view is gone.
        ExtraApp.broadcastManager.unregisterReceiver(mUserUpdateListener)
        // Their frames reach into the view, so they stop with it.
        mCollectionRevealAnimator.cancel()
        mAvatarStickerAnimator.cancel()
        presenter = null
        // super runs last, so the view is still present while the receiver and animators are
        // released above.
        super.onDestroyView()
    }

    // initialization

    private fun initUI() {
        // icons
        requireView().findViewById<ImageView>(R.id.imageViewEditProfile).glideLoadLocal(R.drawable.ic_profile_edit_start)
        requireView().findViewById<ImageView>(R.id.imageViewStickersIcon).glideLoadLocal(R.drawable.ic_profile_stickers)
        requireView().findViewById<ImageView>(R.id.imageViewAvatarsIcon).glideLoadLocal(R.drawable.ic_profile_avatars)

        // user details
        loadUserUI()

        // Register listeners
        requireView().findViewById<Button>(R.id.buttonChangePassword).setOnClickListener(this)
        // Every listener is this fragment; onClick works out which control was tapped by comparing
        // the clicked view with views looked up again by id.
        requireView().findViewById<Button>(R.id.buttonLogOut).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.layoutContainerAvatars).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.layoutContainerStickers).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imageViewEditProfile).setOnClickListener(this)
        // A click listener makes the cover clickable, so it takes touches itself instead of
        // passing them to views behind it.
        requireView().findViewById<View>(R.id.viewBackgroundCover).setOnClickListener(this)
    }

    /**
     * Reads ExtraDataService.user directly, while reloadUserUI writes the same four fields from
     * the user it is given; SpannableStringBuilder supplies each value as Editable text.
     */
    private fun loadUserUI() {
        // Load user details
        requireView().findViewById<ExtraEditText>(R.id.textViewUserFirstNameValue).setText(SpannableStringBuilder(ExtraDataService.user.firstName))
        requireView().findViewById<ExtraEditText>(R.id.textViewUserLastNameValue).setText(SpannableStringBuilder(ExtraDataService.user.lastName))
        requireView().findViewById<ExtraEditText>(R.id.textViewUserNickNameValue).setText(SpannableStringBuilder(ExtraDataService.user.nickname))
        requireView().findViewById<ExtraEditText>(R.id.textViewUserEmailValue).setText(SpannableStringBuilder(ExtraDataService.user.email))
    }

    /**
     * The intent's contents are never read; the broadcast only signals that ExtraDataService.user
     * should be read again.
     */
    private val mUserUpdateListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            reloadUserUI(ExtraDataService.user)
        }
    }

    private fun reloadUserUI(user: UserDb) {
        // Load user details
        requireView().findViewById<ExtraEditText>(R.id.textViewUserFirstNameValue).setText(SpannableStringBuilder(user.firstName))
        requireView().findViewById<ExtraEditText>(R.id.textViewUserLastNameValue).setText(SpannableStringBuilder(user.lastName))
        requireView().findViewById<ExtraEditText>(R.id.textViewUserNickNameValue).setText(SpannableStringBuilder(user.nickname))
        requireView().findViewById<ExtraEditText>(R.id.textViewUserEmailValue).setText(SpannableStringBuilder(user.email))
    }

    // animation initialization

    /**
     * Sets up an animation (guideline percent transition) to be fired off when the pager toggles between avatars and stickers
     * @return a [ValueAnimator] instance to animate the guideline transitions responsible for animation
     */
    private fun setupAvatarStickerAnimator(): ValueAnimator {
        // The params object is captured once and changed on every frame by the update listener
        // below.
        val switchParams: ConstraintLayout.LayoutParams = (requireView().findViewById<Guideline>(R.id.guidelineAvatarStickerSeparator).layoutParams) as ConstraintLayout.LayoutParams
        val avatarGuide = switchParams.guidePercent
        // Runs to the mirror of the starting percent, so a guideline at 0.3 moves from 0.3 to 0.7;
        // at 0.5 the start and end match and nothing moves.
        return ValueAnimator.ofFloat(avatarGuide, 1f - avatarGuide).apply {
            addUpdateListener { valueAnimator ->
                switchParams.guidePercent = valueAnimator.animatedValue as Float
                // The params must be assigned back, because setLayoutParams requests a new layout
                // and changing the object alone does not.
                requireView().findViewById<Guideline>(R.id.guidelineAvatarStickerSeparator).layoutParams = switchParams
            }
        }
    }

    /**
     * Sets up an animation (guideline begin transition) to be fired off when the collection is revealed, animation reverses if collection is hidden
     * @return a [ValueAnimator] instance to animate the guideline transitions responsible for animation
     */
    private fun setupCollectionRevealAnimator(): ValueAnimator {
        val collectionGuideParams: ConstraintLayout.LayoutParams = (requireView().findViewById<Guideline>(R.id.guidelineProfileCollectionSeparator).layoutParams) as ConstraintLayout.LayoutParams
        // Runs from the current guideBegin in pixels to the dimension resource, which getDimension
        // returns as float pixels and toInt truncates, so 240.6 becomes 240.
        return ValueAnimator.ofInt(collectionGuideParams.guideBegin, resources.getDimension(R.dimen.profile_detail_collection_height).toInt()).apply {
            addUpdateListener { valueAnimator ->
                collectionGuideParams.guideBegin = valueAnimator.animatedValue as Int
                requireView().findViewById<Guideline>(R.id.guidelineProfileCollectionSeparator).layoutParams = collectionGuideParams
            }
        }
    }

    // UserProfileView overrides

    override fun showProgress() {
        // Presenter callbacks may arrive off the main thread, so view changes are posted to it.
        // When the fragment has no activity or no view any more the update is skipped.
        activity?.runOnUiThread { view?.findViewById<ProgressBar>(R.id.progressBarUserProfile)?.visibility = View.VISIBLE }
    }

    override fun hideProgress() {
        // GONE rather than INVISIBLE, so the bar stops taking up layout space.
        activity?.runOnUiThread { view?.findViewById<ProgressBar>(R.id.progressBarUserProfile)?.visibility = View.GONE }
    }

    override fun showMessage(messageResourceId: Int) {
        // The toast is skipped when the fragment has no context, as it does after it is detached.
        context?.toast(messageResourceId)
    }

    override fun loadAvatarImage(avatarUrl: String) {

    }

    /**
     * Returns the text currently in the email field, including edits not yet saved, rather than
     * the value held in ExtraDataService.user.
     */
    override fun getUserEmail(): String = requireView().findViewById<ExtraEditText>(R.id.textViewUserEmailValue).text.toString()

    /**
     * Only the email field becomes editable; the name and nickname fields stay as they are.
     */
    override fun enterEditProfile() {
        activity?.runOnUiThread {
            // icon
            requireView().findViewById<ImageView>(R.id.imageViewEditProfile).glideLoadLocal(R.drawable.ic_profile_edit_confirm)

            // field only
            toggleView(requireView().findViewById(R.id.textViewUserEmailValue),
                    requireView().findViewById(R.id.textViewUserEmailTitle),
                    requireView().findViewById(R.id.viewSeparatorEmail),
                    true)
        }
    }

    override fun exitEditProfile() {
        activity?.runOnUiThread {
            // An update may finish after the view is gone.
            if (view == null) return@runOnUiThread
            // The keyboard is hidden before the field is disabled, so it does not stay open over a
            // field that can no longer be edited.
            hideSoftKeyboard()

            // icon
            requireView().findViewById<ImageView>(R.id.imageViewEditProfile).glideLoadLocal(R.drawable.ic_profile_edit_start)

            // field only
            toggleView(requireView().findViewById(R.id.textViewUserEmailValue),
                    requireView().findViewById(R.id.textViewUserEmailTitle),
                    requireView().findViewById(R.id.viewSeparatorEmail),
                    false)
        }
    }

    private fun hideSoftKeyboard() {
        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Any view attached to the window supplies the same token, so the title view serves; flags
        // 0 means no extra hide conditions.
        inputManager.hideSoftInputFromWindow(requireView().findViewById<TextView>(R.id.textViewUserEmailTitle).windowToken, 0)
    }

    // Listeners

    override fun onClick(view: View) {
        // Clicks on the background cover are ignored
        if (view == requireView().findViewById<View>(R.id.viewBackgroundCover)) {
            return
        }

        // Every click that passes the cover check gets a keyboard-tap haptic, including edit,
        // logout and password.
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)

        // Each branch compares the clicked view with a fresh lookup by id, so a view matches only
        // when it is that same instance.
        when (view) {
            requireView().findViewById<LinearLayout>(R.id.layoutContainerAvatars) -> {
                // Tapping avatars while the collection is closed on stickers switches instantly to
                // avatars, then slides the collection open. If it is open on stickers the switch
                // animates. Otherwise avatars already show and the collection opens or closes.
                if (!mIsCollectionShown && !mAvatarsVisible) {
                    toggleAvatarSticker(animated = false)
                    toggleOwnedCollection(animated = true)
                } else if (mIsCollectionShown && !mAvatarsVisible) {
                    toggleAvatarSticker(animated = true)
                } else {
                    toggleOwnedCollection()
                }
            }
            // Mirrors the avatars branch: the instant or animated switch happens only when avatars
            // are showing, and otherwise the collection opens or closes.
            requireView().findViewById<LinearLayout>(R.id.layoutContainerStickers) -> {
                if (!mIsCollectionShown && mAvatarsVisible) {
                    toggleAvatarSticker(animated = false)
                    toggleOwnedCollection(animated = true)
                } else if (mIsCollectionShown && mAvatarsVisible) {
                    toggleAvatarSticker(animated = true)
                } else {
                    toggleOwnedCollection()
                }
            }
            requireView().findViewById<ImageView>(R.id.imageViewEditProfile) -> presenter?.toggleEditProfile()
            requireView().findViewById<Button>(R.id.buttonLogOut) -> presenter?.logoutUser()
            requireView().findViewById<Button>(R.id.buttonChangePassword) -> showChangePasswordDialog()
        }
    }

    private fun showChangePasswordDialog() {
        // Set not cancelable, so the back button and taps outside the dialog do not dismiss it.
        activity?.let { appCompatActivity ->
            ChangePasswordDialog(appCompatActivity).apply {
                setCancelable(false)
                show()
            }
        }
    }

    // UI navigation

    override fun exitAvatarSelectionMode() {
        // Flips whatever the current collection state is, so a closed collection is opened rather
        // than left closed.
        toggleOwnedCollection()
    }

    // Animated movements

    private fun toggleView(editView: EditText, titleView: TextView, separator: View, allowEdit: Boolean) {
        // Enabled and both focusable flags are set together so the field can take focus and
        // typing; the accent colour marks edit mode.
        if (allowEdit) {
            editView.isEnabled = true
            editView.isFocusable = true
            editView.isFocusableInTouchMode = true
            titleView.recolor(R.color.colorAccent)
            separator.recolor(R.color.colorAccent)
        } else {
            // Clearing all three flags keeps the field from being focused or typed into; the
            // primary colour restores the read-only look.
            editView.isEnabled = false
            editView.isFocusable = false
            editView.isFocusableInTouchMode = false
            titleView.recolor(R.color.colorPrimary)
            separator.recolor(R.color.colorPrimary)
        }
    }

    private fun toggleAvatarSticker(animated: Boolean) {
        mAvatarStickerAnimator.apply {
            // A zero duration makes the animator land on its end value at once, which onClick uses
            // to switch sides before opening the collection.
            duration = if (animated) 250L else 0L
            // Forward moves from the avatar percent to its mirror, and reverse moves back; the
            // flag flips right away, without waiting for the animation to finish.
            if (mAvatarsVisible) start() else reverse()
        }
        mAvatarsVisible = !mAvatarsVisible
    }

    private fun toggleOwnedCollection(animated: Boolean = true) {
        mCollectionRevealAnimator.apply {
            duration = if (animated) Constants.OWNED_COLLECTION_REVEAL_ANIMATION_DURATION_IN_MILLIS else 0L
            // Reverse returns guideBegin to the value captured at setup, and start drives it to
            // the dimension height.
            if (mIsCollectionShown) reverse() else start()
        }
        mIsCollectionShown = !mIsCollectionShown
    }

    // Configure user stats

    // The catalogue may arrive after the view is gone; then these do nothing.
    override fun setOwnedStickers(amount: Int) {
        // The amount TextView is looked up inside the userDetailsUi subtree instead of across the
        // whole fragment view.
        view?.findViewById<View>(R.id.userDetailsUi)?.findViewById<TextView>(R.id.textViewStickersAmount)?.text = amount.toString()
    }

    override fun setOwnedAvatars(amount: Int) {
        view?.findViewById<View>(R.id.userDetailsUi)?.findViewById<TextView>(R.id.textViewAvatarsAmount)?.text = amount.toString()
    }

    // Profile CollectionRV configurations

    override fun setupProfileItemRecyclers() {
        // Returns early when there is no view, because every recycler lookup below calls
        // requireView().
        if (view == null) return
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOwnedAvatars).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOwnedAvatars).itemAnimator = DefaultItemAnimator()
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so it can
        // skip a full re-layout on them.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOwnedAvatars).setHasFixedSize(true)
        // The avatars adapter gets the presenter as it is at this moment, while the stickers
        // adapter gets only the data service.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOwnedAvatars).adapter = OwnedAvatarsAdapter(ExtraDataService, presenter)

        requireView().findViewById<RecyclerView>(R.id.recyclerViewOwnedStickers).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOwnedStickers).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOwnedStickers).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOwnedStickers).adapter = OwnedStickersAdapter(ExtraDataService)
    }

    /**
     * Hands navigation to the hosting activity through ProfileView and asks for an animated switch
     * to the login screen.
     */
    override fun showLogin() {
        (activity as ProfileView).showLogin(animate = true)
    }

}
