/*
 * Shows a login form and a sign-up form in one layout and switches between them by sliding a
 * vertical guideline, cross-fading the two sets of fields and rotating the two buttons. Taps and
 * the keyboard's done action go to a LoginPresenter, which reads the typed values back through the
 * LoginView getters. The presenter then drives progress, messages, button enabling, the terms
 * dialog and navigation through the other overrides. mIsLoginShown is the shared state: it decides
 * what each button does and whether a toggle plays the animator forward or backward. onDestroyView
 * cleans up the presenter and drops the animator, so a new view starts from the login form.
 */
package com.evrelor.extrafm.profile

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.toast
import com.evrelor.extrafm.profile.contract.LoginPresenter
import com.evrelor.extrafm.profile.contract.LoginView
import com.evrelor.extrafm.profile.contract.ProfileView
import com.evrelor.extrafm.root.Constants

import java.lang.ref.WeakReference

/**
 * One onClick serves every button and image registered in onViewCreated, and the fragment is also
 * the view the presenter talks back to.
 */
class LoginFragment : Fragment(), LoginView, View.OnClickListener {

    /**
     * True while the login form is active; only toggleLoginSignUp flips it, and onClick,
     * displayLogin and isLoginShown read it.
     */
    private var mIsLoginShown = true
    /**
     * Nullable because it is only set in onViewCreated; the Gmail tap builds its intent from it.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Built lazily on the first toggle of each view and discarded in onDestroyView.
     */
    private var mVerticalAnimator: ValueAnimator? = null

    /**
     * Assigned in onViewCreated; touching it earlier throws UninitializedPropertyAccessException,
     * which includes onDestroyView running without a prior onViewCreated.
     */
    private lateinit var presenter: LoginPresenter
    // The terms dialog holds its listener weakly; this keeps it alive until the user answers.
    private var mTermsListener: TermsOfServiceDialog.TermsAcceptanceListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is created before any listener is attached, so no tap or editor action can
        // reach it uninitialized.
        presenter = LoginPresenterImpl(this)
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), GoogleSignInOptions.DEFAULT_SIGN_IN)
        requireView().findViewById<Button>(R.id.buttonLogIn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buttonSignIn).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.imageViewGmail).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imageViewFacebook).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buttonForgotPassword).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buttonResendVerification).setOnClickListener(this)

        // Runs after the listeners are attached and resets the form state for this view.
        initLoginUi()
    }

    private fun initLoginUi() {
        // A view made anew shows the login form, so the flag says so too.
        mIsLoginShown = true
        // Sign-up fields start invisible and disabled, so they take no focus or input behind the
        // login form until the animator fades them in and toggleLoginUi enables them.
        requireView().findViewById<EditText>(R.id.editTextFirstName).alpha = 0F
        requireView().findViewById<EditText>(R.id.editTextLastName).alpha = 0F
        requireView().findViewById<EditText>(R.id.editTextSignInEmail).alpha = 0F
        requireView().findViewById<EditText>(R.id.editTextNickname).alpha = 0F
        requireView().findViewById<EditText>(R.id.editTextSignInPassword).alpha = 0F
        requireView().findViewById<EditText>(R.id.editTextRepeatSignInPassword).alpha = 0F

        requireView().findViewById<EditText>(R.id.editTextFirstName).isEnabled = false
        requireView().findViewById<EditText>(R.id.editTextLastName).isEnabled = false
        requireView().findViewById<EditText>(R.id.editTextSignInEmail).isEnabled = false
        requireView().findViewById<EditText>(R.id.editTextNickname).isEnabled = false
        requireView().findViewById<EditText>(R.id.editTextSignInPassword).isEnabled = false
        requireView().findViewById<EditText>(R.id.editTextRepeatSignInPassword).isEnabled = false

        // Starts at -90, the value the animator gives the sign-up button at fraction 0: -90 * (1 -
        // 0).
        requireView().findViewById<Button>(R.id.buttonSignIn).rotation = -90f

        // The keyboard's done action on the login password submits the login; returning true
        // consumes it, and any other action returns false so the default handling still runs.
        requireView().findViewById<EditText>(R.id.editTextLoginPassword).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    presenter.performLogin()
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        // Done on the sign-up password field submits the sign-up; the repeat-password field has no
        // such listener.
        requireView().findViewById<EditText>(R.id.editTextSignInPassword).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    presenter.performSignUp()
                    return@setOnEditorActionListener true
                }
            }
            false
        }
    }

    override fun onClick(v: View) {
        // Every tap gets the same haptic feedback before being dispatched.
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        when (v.id) {
            // Each button submits its own form when that form is shown and otherwise switches to
            // it. With sign-up shown, Log In first slides back to the login form, and a second tap
            // submits the login.
            R.id.buttonLogIn -> {
                if (mIsLoginShown) {
                    presenter.performLogin()
                } else {
                    toggleLoginSignUp()
                }
            }

            R.id.buttonSignIn -> {
                if (mIsLoginShown) {
                    toggleLoginSignUp()
                } else {
                    presenter.performSignUp()
                }
            }

            R.id.buttonForgotPassword -> {
                showForgotPasswordDialog()
            }

            R.id.buttonResendVerification -> {
                presenter.resendVerification()
            }

            // Result code GOOGLE_SIGN_IN identifies the Google sign-in result; the client made in
            // onViewCreated gives the intent.
            R.id.imageViewGmail -> startActivityForResult(mGoogleSignInClient?.signInIntent, Constants.GOOGLE_SIGN_IN)
            // The same image starts a Facebook login or a Facebook sign-up, depending on which
            // form is shown.
            R.id.imageViewFacebook -> {
                if (mIsLoginShown) {
                    presenter.performFacebookLogin()
                } else {
                    presenter.performFacebookSignUp()
                }
            }
        }
    }

    /**
     * Only toggles when sign-up is shown, so repeated calls leave the login form in place.
     */
    override fun displayLogin() {
        if (!mIsLoginShown) {
            toggleLoginSignUp()
        }
    }

    private fun showForgotPasswordDialog() {
        activity?.let {
            // Not cancelable, so the user can't dismiss it by tapping outside or pressing back. It
            // is skipped when the fragment has no activity.
            val forgotPasswordDialog = ForgotPasswordDialog(it)
            forgotPasswordDialog.setCancelable(false)
            forgotPasswordDialog.show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is told to clean up before the animator is cancelled and cleared.
        presenter.cleanUp()
        // The animator works on this view's guideline; the next view builds its own.
        mVerticalAnimator?.cancel()
        mVerticalAnimator = null
    }

    /**
     * The animator is built on a view's first toggle and reused, so its start and end guideline
     * offsets are fixed from that first measurement. Later toggles only play it forward or
     * backward.
     */
    private fun toggleLoginSignUp() {
        if (mVerticalAnimator == null) {

            // This params object is captured by the update listener, changed on every frame and
            // assigned back.
            val verticalGuidelineParams = requireView().findViewById<Guideline>(R.id.guidelineProfileVertical).layoutParams as ConstraintLayout.LayoutParams
            val verticalGuideEnd = verticalGuidelineParams.guideEnd

            val size = Point()
            // The end offset mirrors the start across the display width. With guideEnd 100 and
            // width 1080, the guideline moves from 100 to 980 pixels from the end.
            activity?.windowManager?.defaultDisplay?.getSize(size)

            // Slides the vertical guideline across the screen while cross-fading the login and sign-up fields
            mVerticalAnimator = ValueAnimator.ofInt(verticalGuideEnd, size.x - verticalGuideEnd)
            mVerticalAnimator!!.duration = Constants.PROFILE_LOGIN_SIGNUP_GUIDELINE_MOVEMENT_SPEED_IN_MILLIS
            mVerticalAnimator!!.addUpdateListener { animation ->
                val currentValue = animation.animatedValue as Int
                // At fraction 0.25, login fields and login buttons are at alpha 0.75 and sign-up
                // fields at 0.25; Log In is rotated -22.5 and Sign In -67.5. At fraction 1, Log In
                // sits at -90 and Sign In at 0.
                val currentAlphaValue = 1F - animation.animatedFraction
                val buttonRotation = -90f * animation.animatedFraction
                val reverseButtonRotation = -90f * (1F - animation.animatedFraction)

                verticalGuidelineParams.guideEnd = currentValue
                // Assigning the params back makes the guideline request a new layout; only
                // changing guideEnd would not move it.
                requireView().findViewById<Guideline>(R.id.guidelineProfileVertical).layoutParams = verticalGuidelineParams

                requireView().findViewById<EditText>(R.id.editTextLoginEmail).alpha = currentAlphaValue
                requireView().findViewById<EditText>(R.id.editTextLoginPassword).alpha = currentAlphaValue
                requireView().findViewById<Button>(R.id.buttonForgotPassword).alpha = currentAlphaValue
                requireView().findViewById<Button>(R.id.buttonResendVerification).alpha = currentAlphaValue

                requireView().findViewById<EditText>(R.id.editTextFirstName).alpha = animation.animatedFraction
                requireView().findViewById<EditText>(R.id.editTextLastName).alpha = animation.animatedFraction
                requireView().findViewById<EditText>(R.id.editTextSignInEmail).alpha = animation.animatedFraction
                requireView().findViewById<EditText>(R.id.editTextNickname).alpha = animation.animatedFraction
                requireView().findViewById<EditText>(R.id.editTextSignInPassword).alpha = animation.animatedFraction
                requireView().findViewById<EditText>(R.id.editTextRepeatSignInPassword).alpha = animation.animatedFraction

                requireView().findViewById<Button>(R.id.buttonLogIn).rotation = buttonRotation
                requireView().findViewById<Button>(R.id.buttonSignIn).rotation = reverseButtonRotation

            }
        }

        // Forward play goes to sign-up and reverse returns to the first offsets. Enabled states
        // switch at once, so only the target form accepts input while the animation runs.
        if (mIsLoginShown) {
            mVerticalAnimator?.start()
            toggleLoginUi(false)
        } else {
            mVerticalAnimator?.reverse()
            toggleLoginUi(true)
        }
        // Flipped after the animation starts, so from here on the flag names the form now being
        // shown.
        mIsLoginShown = !mIsLoginShown
    }

    /**
     * True enables the login controls and disables every sign-up field; false does the reverse.
     */
    private fun toggleLoginUi(enabled: Boolean) {
        requireView().findViewById<EditText>(R.id.editTextLoginEmail).isEnabled = enabled
        requireView().findViewById<EditText>(R.id.editTextLoginPassword).isEnabled = enabled
        requireView().findViewById<Button>(R.id.buttonForgotPassword).isEnabled = enabled
        requireView().findViewById<Button>(R.id.buttonResendVerification).isEnabled = enabled

        requireView().findViewById<EditText>(R.id.editTextFirstName).isEnabled = !enabled
        requireView().findViewById<EditText>(R.id.editTextLastName).isEnabled = !enabled
        requireView().findViewById<EditText>(R.id.editTextSignInEmail).isEnabled = !enabled
        requireView().findViewById<EditText>(R.id.editTextNickname).isEnabled = !enabled
        requireView().findViewById<EditText>(R.id.editTextSignInPassword).isEnabled = !enabled
        requireView().findViewById<EditText>(R.id.editTextRepeatSignInPassword).isEnabled = !enabled
    }

    /**
     * Each getter reads the field's current text on every call; requireView throws when the
     * fragment has no view.
     */
    override val loginEmail: String get() {
        return requireView().findViewById<EditText>(R.id.editTextLoginEmail).text.toString()
    }

    override val loginPassword: String get() {
        return requireView().findViewById<EditText>(R.id.editTextLoginPassword).text.toString()
    }

    override val signUpFirstName: String get() {
        return requireView().findViewById<EditText>(R.id.editTextFirstName).text.toString()
    }

    override val signUpLastName: String get() {
        return requireView().findViewById<EditText>(R.id.editTextLastName).text.toString()
    }

    override val signUpMail: String get() {
        return requireView().findViewById<EditText>(R.id.editTextSignInEmail).text.toString()
    }

    override val signUpPassword: String get() {
        return requireView().findViewById<EditText>(R.id.editTextSignInPassword).text.toString()
    }

    override val repeatSignUpPassword: String get() {
        return requireView().findViewById<EditText>(R.id.editTextRepeatSignInPassword).text.toString()
    }

    override val signUpNickname: String get() {
        return requireView().findViewById<EditText>(R.id.editTextNickname).text.toString()
    }

    /**
     * The presenter can ask this to choose between the login and sign-up paths.
     */
    override fun isLoginShown(): Boolean {
        return mIsLoginShown
    }

    /**
     * Posted to the UI thread and skipped when the fragment has no activity or context.
     */
    override fun showMessage(messageId: Int) {
        activity?.runOnUiThread { context?.toast(messageId) }
    }

    /**
     * Visibility changes are posted to the UI thread because presenter callbacks may arrive off
     * the main thread. A view destroyed by then is skipped.
     */
    override fun showProgressBar() {
        activity?.runOnUiThread { view?.findViewById<ProgressBar>(R.id.progressBarProfile)?.visibility = View.VISIBLE }
    }

    override fun hideProgressBar() {
        activity?.runOnUiThread { view?.findViewById<ProgressBar>(R.id.progressBarProfile)?.visibility = View.GONE }
    }

    /**
     * The login password field's window token identifies the window whose keyboard is hidden.
     */
    override fun hideSoftKeyboard() {
        activity?.let {
            val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.editTextLoginPassword).windowToken, 0)
        }
    }

    /**
     * Lets the presenter block or allow repeated login taps, for example while a request is
     * running.
     */
    override fun toggleLogInButton(enable: Boolean) {
        requireView().findViewById<Button>(R.id.buttonLogIn).isEnabled = enable
    }

    override fun toggleSignUpButton(enable: Boolean) {
        requireView().findViewById<Button>(R.id.buttonSignIn).isEnabled = enable
    }

    /**
     * The host activity must implement ProfileView, or this cast throws; with no activity it
     * throws as well.
     */
    override fun showUserPage() {
        (activity as ProfileView).showProfile(true)
    }

    /**
     * Accepting forwards to presenter.tosAccepted, while declining only shows a toast.
     */
    override fun showTOS() {
        activity?.let { activity ->
            val tosDialog = TermsOfServiceDialog(activity, WeakReference<TermsOfServiceDialog.TermsAcceptanceListener>(object: TermsOfServiceDialog.TermsAcceptanceListener {
                override fun onTermsAccepted() {
                    presenter.tosAccepted()
                }

                override fun onTermsDeclined() {
                    activity.toast(R.string.toast_tos_user_declined_message)
                }
            }.also { mTermsListener = it }))
            val size = Point()
            activity.windowManager.defaultDisplay.getSize(size)
            tosDialog.setCancelable(false)
            tosDialog.show()
            // Sized after show. On a 1080 by 1920 display the dialog becomes 1060 by 1820 pixels.
            tosDialog.window?.setLayout(size.x - 20, size.y - 100)
        }
    }
}
