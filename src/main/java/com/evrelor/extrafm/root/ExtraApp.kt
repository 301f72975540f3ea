/*
 * Application subclass that creates the process-wide singletons in onCreate and exposes them
 * through its companion: preferences, the Room database, the local broadcast manager and Firebase
 * Analytics. Login state is the stored user id compared against a sentinel. Logging out resets
 * that id, clears ExtraDataService's user data and broadcasts a user-updated notice.
 */
package com.evrelor.extrafm.root

import android.app.Application

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.room.Room

import com.google.firebase.analytics.FirebaseAnalytics
import com.evrelor.extrafm.database.ExtraDatabase
import com.evrelor.extrafm.extensions.sendSimpleNotification
import com.evrelor.extrafm.services.ExtraDataService

class ExtraApp : Application() {

	companion object {

		/**
		 * These are lateinit, so reading any of them before onCreate has run throws
		 * UninitializedPropertyAccessException.
		 */
		lateinit var sharedPrefs: SharedPrefs
		lateinit var extraDb: ExtraDatabase
		lateinit var broadcastManager: LocalBroadcastManager
		lateinit var firebaseAnalytics: FirebaseAnalytics

		/**
		 * Returns true whenever the stored id differs from UNKNOWN_USER_ID, which is also the
		 * default when no id is stored.
		 */
		fun isUserLoggedIn(): Boolean {
			return !(sharedPrefs.UNKNOWN_USER_ID == sharedPrefs.loggedInUserId)
		}

		fun forceUserLogout() {
			sharedPrefs.userLoggedOut()
			sharedPrefs.loggedInUserId = sharedPrefs.UNKNOWN_USER_ID
			ExtraDataService.user = ExtraDataService.generateEmptyUser()
			ExtraDataService.userOwnedItems.clear()
			// Sent after the user data is cleared, so receivers see the empty user.
			broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_USER_UPDATED)
		}
	}

	override fun onCreate() {
		sharedPrefs = SharedPrefs(this)
		extraDb = Room.databaseBuilder(this, ExtraDatabase::class.java, "extra-db").build()
		broadcastManager = LocalBroadcastManager.getInstance(this)
		firebaseAnalytics = FirebaseAnalytics.getInstance(this)
		super.onCreate()
	}
}
