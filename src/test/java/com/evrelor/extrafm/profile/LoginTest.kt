/*
 * Drives the profile screen's log-in, sign-up, terms, Google, forgot-password and
 * resend-verification flows under Robolectric, against the server returned by
 * TestHost.freshProcess(). Each test fills EditTexts by id, clicks, lets TestHost run the main
 * looper, and then checks one of these: the latest toast, the fragment in profile_container, the
 * server's outbox or users, or the user row in ExtraApp.extraDb. Some steps rely on an account the
 * server already holds.
 */
package com.evrelor.extrafm.profile

import android.app.Dialog
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.TestHost
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.util.Crypto
import com.evrelor.extrafm.standin.RadioServerStandIn

import okhttp3.OkHttpClient
import okhttp3.Request

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Set in setUp. Tests read its outbox, whose entries pair a recipient (first) with the mailed
     * link (second), and they change its failingPaths and users.
     */
    private lateinit var server: RadioServerStandIn

    @Before
    fun setUp() {
        server = TestHost.freshProcess()
    }

    @After
    fun tearDown() = TestHost.finish()

    private fun profile(): ProfileActivity = TestHost.start(Robolectric.buildActivity(ProfileActivity::class.java))

    private fun ProfileActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun ProfileActivity.tap(id: Int) {
        findViewById<Button>(id).performClick()
        // Runs the work the click posted to the main looper, such as fragment swaps and dialogs,
        // before the test's next step.
        TestHost.idle()
    }

    /**
     * Only the latest toast is compared, so each sequence below expects a message that differs
     * from the one before it; an equal message would end the wait at once.
     */
    private fun ProfileActivity.toast(id: Int) = TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == getString(id) }

    private fun ProfileActivity.logIn(email: String, password: String) {
        type(R.id.editTextLoginEmail, email)
        type(R.id.editTextLoginPassword, password)
        tap(R.id.buttonLogIn)
    }

    /** Switches to the sign-up form, fills it in and sends it: the terms dialog opens. */
    private fun ProfileActivity.signUp(first: String, last: String, email: String, nickname: String, password: String, repeat: String = password) {
        // buttonSignIn switches to the sign-up form while the log-in form is shown and submits the
        // form afterwards. The switching tap is therefore made only when isLoginShown is true, and
        // a second signUp on the same activity goes straight to the fields.
        if ((supportFragmentManager.findFragmentById(R.id.profile_container) as LoginFragment).isLoginShown()) tap(R.id.buttonSignIn)
        type(R.id.editTextFirstName, first)
        type(R.id.editTextLastName, last)
        type(R.id.editTextSignInEmail, email)
        type(R.id.editTextNickname, nickname)
        type(R.id.editTextSignInPassword, password)
        type(R.id.editTextRepeatSignInPassword, repeat)
        tap(R.id.buttonSignIn)
    }

    private fun acceptTerms() {
        val terms: Dialog = ShadowDialog.getLatestDialog()
        // The terms text comes from the server, so accepting waits until that text has arrived in
        // the dialog.
        TestHost.idleUntil { terms.findViewById<TextView>(R.id.textViewTermsOfService).text.startsWith("Terms of service") }
        terms.findViewById<Button>(R.id.buttonTosAccept).performClick()
        TestHost.idle()
    }

    @Test
    fun signUpThenLogInOnceVerified() {
        val activity = profile()
        activity.signUp("Iva", "Horvat", "iva@radio.test", "iva", "valovi7")
        acceptTerms()
        activity.toast(R.string.toast_sign_up_success)
        activity.logIn("iva@radio.test", "valovi7")
        activity.toast(R.string.toast_login_failed_due_to_account_not_verified)

        val link = server.outbox.last { it.first == "iva@radio.test" }.second
        // Opening the mailed link is what verifies the account. The blocking OkHttp call goes
        // through TestHost.offMain, and its response is closed at once because only the request
        // matters.
        TestHost.offMain { OkHttpClient().newCall(Request.Builder().url(link).build()).execute().close() }
        activity.logIn("iva@radio.test", "valovi7")
        TestHost.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.profile_container) is UserFragment }

        val stored = TestHost.offMain { ExtraApp.extraDb.userDao().getUserBy(ExtraApp.sharedPrefs.loggedInUserId) }
        assertEquals("iva@radio.test", stored.email)
        // The stored password differs from the typed one, yet Crypto.decrypt returns the typed
        // one, so it is kept encrypted rather than hashed.
        assertNotEquals("valovi7", stored.password)
        assertEquals("valovi7", Crypto.decrypt(stored.password))
        assertEquals("iva", activity.findViewById<TextView>(R.id.textViewUserNickNameValue).text.toString())
    }

    @Test
    fun logInFieldsAreChecked() {
        val activity = profile()
        activity.logIn("", "x")
        activity.toast(R.string.toast_profile_missing_email)
        activity.logIn("maja@radio.test", "")
        activity.toast(R.string.toast_profile_missing_password)
        activity.logIn("maja-at-radio", "x")
        activity.toast(R.string.toast_profile_invalid_email)
        activity.logIn("maja@radio.test", "wrong")
        activity.toast(R.string.toast_login_failed)
    }

    @Test
    fun signUpFieldsAreChecked() {
        val activity = profile()
        // Each row gives signUp's arguments in order (first, last, email, nickname, password,
        // repeat) and breaks one rule: an empty field, an email without an at sign, the
        // three-character password, or a repeat that differs in its last character. The
        // missing-password row also blanks the repeat, so the two still match.
        listOf(
            listOf("", "Horvat", "iva@radio.test", "iva", "valovi7", "valovi7") to R.string.toast_sign_up_missing_first_name,
            listOf("Iva", "", "iva@radio.test", "iva", "valovi7", "valovi7") to R.string.toast_sign_up_missing_last_name,
            listOf("Iva", "Horvat", "", "iva", "valovi7", "valovi7") to R.string.toast_profile_missing_email,
            listOf("Iva", "Horvat", "iva@radio.test", "iva", "", "") to R.string.toast_profile_missing_password,
            listOf("Iva", "Horvat", "iva@radio.test", "", "valovi7", "valovi7") to R.string.toast_sign_up_missing_nick_name,
            listOf("Iva", "Horvat", "iva-at-radio", "iva", "valovi7", "valovi7") to R.string.toast_profile_invalid_email,
            listOf("Iva", "Horvat", "iva@radio.test", "iva", "val", "val") to R.string.toast_profile_password_too_short,
            listOf("Iva", "Horvat", "iva@radio.test", "iva", "valovi7", "valovi8") to R.string.toast_profile_passwords_missmatch
        ).forEach { (fields, message) ->
            activity.signUp(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5])
            activity.toast(message)
        }
    }

    @Test
    fun termsThatFailToLoadCloseTheirDialog() {
        // Requests to this path now fail, so the terms dialog that signUp opens cannot load its
        // text.
        server.failingPaths.add("/rest/api/resources/privacy-policy")
        val activity = profile()
        activity.signUp("Iva", "Horvat", "iva@radio.test", "iva", "valovi7")
        val terms = ShadowDialog.getLatestDialog()
        activity.toast(R.string.toast_tos_load_error)
        assertFalse(terms.isShowing)
    }

    @Test
    fun aRecreatedFormStartsOnLogIn() {
        val activity = profile()
        // After switching to sign-up, detaching and reattaching the fragment rebuilds its view.
        // The empty-email toast from logIn then shows that the rebuilt view starts on the log-in
        // form with its listeners set.
        activity.tap(R.id.buttonSignIn)
        val form = activity.supportFragmentManager.findFragmentById(R.id.profile_container)!!
        activity.supportFragmentManager.beginTransaction().detach(form).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(form).commitNow()
        activity.logIn("", "x")
        activity.toast(R.string.toast_profile_missing_email)
    }

    @Test
    fun theGoogleCircleStartsTheSignInIntentForResultTwelve() {
        val activity = profile()
        activity.findViewById<ImageView>(R.id.imageViewGmail).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.action)
        // Masking with 0xffff compares only the low 16 bits of the request code, whatever the
        // activity keeps in the upper bits.
        assertEquals(12, started.requestCode and 0xffff)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aTakenEmailOrNicknameIsRefused() {
        val activity = profile()
        // The terms are accepted each time, so both refusals come from the server's answer, not
        // from the form checks.
        activity.signUp("Iva", "Horvat", "maja@radio.test", "iva", "valovi7")
        acceptTerms()
        activity.toast(R.string.toast_sign_up_failed_email_taken)
        activity.signUp("Iva", "Horvat", "iva@radio.test", "maja", "valovi7")
        acceptTerms()
        activity.toast(R.string.toast_sign_up_failed_nick_taken)
    }

    @Test
    fun theStoredUserLogsInAgainAtStartUntilItsPasswordChanges() {
        assertEquals(0, TestHost.logIn())
        val firstKey = ExtraDataService.user.authKey
        // No form is filled in after this fresh process, so a new non-empty auth key that differs
        // from firstKey shows the app logged in again at start with what it had stored.
        TestHost.freshProcess()
        TestHost.launch()
        TestHost.idleUntil { ExtraDataService.user.authKey.isNotEmpty() && ExtraDataService.user.authKey != firstKey }
        assertTrue(ExtraApp.isUserLoggedIn())

        // Once the server's password is changed, the stored credentials no longer match, and the
        // next launch ends logged out.
        server.users.first { it.email == "maja@radio.test" }.password = "changed1"
        TestHost.launch()
        TestHost.idleUntil { !ExtraApp.isUserLoggedIn() }
        assertFalse(ExtraApp.isUserLoggedIn())
    }

    @Test
    fun forgotPasswordAndResendAnswerFromTheServer() {
        val activity = profile()
        // A confirm with no email gets the empty-email toast. Once an address is set, the server
        // answers, and its newest outbox entry is the reset deep link that ResetPasswordTest
        // opens.
        activity.tap(R.id.buttonForgotPassword)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.buttonForgotPasswordConfirm).performClick()
        activity.toast(R.string.toast_profile_forgot_password_email_empty)
        dialog.findViewById<EditText>(R.id.editTextForgotPasswordEmailValue).setText("maja@radio.test")
        dialog.findViewById<Button>(R.id.buttonForgotPasswordConfirm).performClick()
        activity.toast(R.string.toast_profile_forgot_password_call_success)
        assertTrue(server.outbox.last().second.startsWith("extrafm://password-reset?token="))

        val again = profile()
        again.type(R.id.editTextLoginEmail, "maja@radio.test")
        again.tap(R.id.buttonResendVerification)
        again.toast(R.string.profile_resend_email_verification_failure_already_verified)
        again.type(R.id.editTextLoginEmail, "nobody@radio.test")
        again.tap(R.id.buttonResendVerification)
        again.toast(R.string.profile_resend_email_verification_failure_unknown_user)
    }
}
