/*
 * Wraps a private SharedPreferences file holding the first-run flag, acceptance of the purchase
 * terms and the logged-in user id. Each property reads with a default and writes in the background
 * with apply.
 */
package com.evrelor.extrafm.root

import android.content.Context
import android.content.SharedPreferences

class SharedPrefs(mContext: Context) {

	private val prefFilename = "extra.fm.prefs"
	private val prefFirstRun = "key.is.first.run"
	private val prefLoggedInUserId = "key.logged.in.user.id"
	private val prefsPurchaseTermsAccepted = "key.purchase.terms.accepted"

	/**
	 * Sentinel meaning no user is logged in. It is also the read default, so a fresh install
	 * counts as logged out.
	 */
	val UNKNOWN_USER_ID = 9999999999L

	private val mPrefs: SharedPreferences = mContext.getSharedPreferences(prefFilename, Context.MODE_PRIVATE)

	/**
	 * Reads true until some caller stores false.
	 */
	var firstRun: Boolean
		get() = mPrefs.getBoolean(prefFirstRun, true)
		set(firstRun) = mPrefs.edit().putBoolean(prefFirstRun, firstRun).apply()

	var userAcceptedPurchaseTerms: Boolean
		get() = mPrefs.getBoolean(prefsPurchaseTermsAccepted, false)
		set(value) = mPrefs.edit().putBoolean(prefsPurchaseTermsAccepted, value).apply()

	var loggedInUserId: Long
		get() = mPrefs.getLong(prefLoggedInUserId, UNKNOWN_USER_ID)
		set(userId) = mPrefs.edit().putLong(prefLoggedInUserId, userId).apply()

	fun userLoggedOut() {
		loggedInUserId = UNKNOWN_USER_ID
	}
}
