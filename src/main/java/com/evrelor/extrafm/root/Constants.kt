/*
 * App-wide constants: screen codes, chat message types, a sign-in code, notification channel
 * names, animation durations, links and limits.
 */
package com.evrelor.extrafm.root

object Constants {

	const val UNKNOWN_VALUE = -1

	/**
	 * Screen codes
	 */
	const val SCREEN_NEWS_FEED		 = 0
	/**
	 * Codes 0 to 4 double as pager positions; ScreenAdapter.getItem maps each of them to a
	 * fragment.
	 */
	const val SCREEN_SOCIAL_FEED 	 = 1
	const val SCREEN_TOP_LIST  		 = 2
	const val SCREEN_SHOWS    		 = 3
	const val SCREEN_CONTACT 		 = 4
	/**
	 * Shop and chat use codes outside 0 to 4, so ScreenAdapter.getItem would throw
	 * IllegalStateException if given them as positions.
	 */
	const val SCREEN_SHOP	  		 = 98
	const val SCREEN_CHAT	  		 = 99


	const val SCREEN_NEWS_DETAIL_KEY = "news.detail.key"


	/**
	 * Chat Types
	 */
	const val TYPE_TEXT 	  		 = 0
	const val TYPE_STICKER  		 = 1

	const val GOOGLE_SIGN_IN		 = 12

	const val CHANNEL_ID = "Extra_FM_Notifications"
	const val CHANNEL_NAME = "Extra_FM_Notification_Channel"

	const val PROFILE_LOGIN_SIGNUP_GUIDELINE_MOVEMENT_SPEED_IN_MILLIS = 250L
	const val NEW_MESSAGE_LAYOUT_ANIMATION_DURATION_IN_MILLIS = 250L
	const val OWNED_COLLECTION_REVEAL_ANIMATION_DURATION_IN_MILLIS = 250L
	const val FRAGMENT_TRANSITION_ANIMATION_DURATION_IN_MILLIS = 500L
	const val BOTTOM_NAVIGATION_ANIMATION_DURATION_IN_MILLIS = 300L
	const val X_FIRE_ONLINE_LINK = "https://radio.example/fire/"

	const val MINIMUM_PASSWORD_LENGTH = 6
	const val X_FIRE_SONG_PURCHASE_CONDITIONS = "https://radio.example/uploads/purchase-conditions.pdf"

	/**
	 * The value 5 matches the five codes, 0 to 4, that ScreenAdapter can build.
	 */
	const val MAX_NUMBER_OF_SCREENS_IN_PAGER = 5
}
