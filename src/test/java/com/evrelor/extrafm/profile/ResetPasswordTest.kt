/*
 * Tests the password-reset deep link. mailedLink asks the server for a reset mail through
 * ApiService and takes the newest outbox entry; launching with an ACTION_VIEW intent for that link
 * shows a ResetPasswordDialog; reset fills the dialog's email and two password fields and
 * confirms. Success is judged by TestHost.logIn with the new password, and refusals by the toast
 * and by the dialog staying open.
 */
package com.evrelor.extrafm.profile

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText

import com.evrelor.extrafm.R
import com.evrelor.extrafm.TestHost
import com.evrelor.extrafm.root.ScreenActivity
import com.evrelor.extrafm.services.network.contract.ApiService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest {

    @Before
    fun setUp() {
        TestHost.freshProcess()
    }

    @After
    fun tearDown() = TestHost.finish()

    private fun mailedLink(): String {
        // execute() blocks on the network call, so it runs through TestHost.offMain. Afterwards
        // the reset mail is the newest outbox entry, which the next line takes.
        TestHost.offMain { ApiService.apiService.postForgotPassword("maja@radio.test").execute() }
        return TestHost.server.outbox.last().second
    }

    /**
     * repeat defaults to password, so only the mismatch case passes a third value.
     */
    private fun Dialog.reset(email: String, password: String, repeat: String = password) {
        findViewById<EditText>(R.id.editTextPasswordResetEmailValue).setText(email)
        findViewById<EditText>(R.id.editTextPasswordResetNewValue).setText(password)
        findViewById<EditText>(R.id.editTextPasswordResetNewValueConfirm).setText(repeat)
        findViewById<Button>(R.id.buttonResetPasswordConfirm).performClick()
    }

    /**
     * Compares against the application's string because no activity reference is kept in this
     * class.
     */
    private fun toast(id: Int) = TestHost.idleUntil {
        ShadowToast.getTextOfLatestToast() == RuntimeEnvironment.getApplication().getString(id)
    }

    @Test
    fun theMailedLinkResetsThePassword() {
        TestHost.launch(Intent(Intent.ACTION_VIEW, Uri.parse(mailedLink())))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is ResetPasswordDialog)
        dialog.reset("maja@radio.test", "morskiVal9")
        toast(R.string.toast_reset_password_success)
        assertFalse(dialog.isShowing)
        assertEquals(0, TestHost.logIn(password = "morskiVal9"))
    }

    @Test
    fun theFieldsAreChecked() {
        TestHost.launch(Intent(Intent.ACTION_VIEW, Uri.parse(mailedLink())))
        val dialog = ShadowDialog.getLatestDialog()
        // The same dialog is reused and every call overwrites all three fields, so each step tests
        // one fault. The dialog must still be open after all four refusals.
        dialog.reset("", "morskiVal9")
        toast(R.string.toast_password_change_failed_empty_field)
        dialog.reset("maja-at-radio", "morskiVal9")
        toast(R.string.toast_profile_invalid_email)
        dialog.reset("maja@radio.test", "morskiVal9", "morskiVal8")
        toast(R.string.toast_password_change_failed_new_password_missmatch)
        dialog.reset("maja@radio.test", "mor", "mor")
        toast(R.string.toast_profile_password_too_short)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun aWrongTokenIsRefusedAndTheDialogStays() {
        TestHost.bindRadioService()
        val launcher = Robolectric.buildActivity(ScreenActivity::class.java).also { TestHost.start(it) }
        mailedLink()
        // newIntent hands the link to the ScreenActivity that is already running. mailedLink made
        // a valid token exist, but this intent carries a different token.
        launcher.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("extrafm://password-reset?token=wrong")))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is ResetPasswordDialog)
        dialog.reset("maja@radio.test", "morskiVal9")
        toast(R.string.toast_reset_password_failed)
        assertTrue(dialog.isShowing)
        // The old password, which is TestHost.logIn's default, still works.
        assertEquals(0, TestHost.logIn())
    }
}
