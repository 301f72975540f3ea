package com.evrelor.extrafm.extensions

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evrelor.extrafm.R

/**
 * Extension used to show message given an Int id (to avoid the Toast.LENGTH...) or a string message
 * using default or custom duration if needed to do so.
 *
 * @param messageId Int value to get the desired [String] resource. Default value is 0.
 * @param message String message to be shown on the [Toast]. Default value is an empty string.
 * @param length Int value which indicates the duration of the [Toast]. Default length is 0 (short duration).
 */
fun Context.toast(messageId: Int = 0, message: String = "", length: Int = Toast.LENGTH_SHORT) {
	// 0 is never a valid resource id, so it marks that the plain message string is to be shown; a
	// nonzero id wins over message.
	if (messageId != 0) {
		Toast.makeText(this, messageId, length).show()
	} else {
		Toast.makeText(this, message, length).show()
	}
}

/**
 * Extension function used to inflate a layout.
 *
 * @param layoutRes Int value of a desired layout to be inflated
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View {
	// Passing false keeps the view detached while still using the parent's layout params, as
	// RecyclerView and adapters require.
	return LayoutInflater.from(context).inflate(layoutRes, this, false)
}

/**
 * Extension that sets the TextColor of [TextView].
 *
 * @param colorResourceId an Int value of the color resource to be get from local resources files or directory.
 */
fun TextView.recolor(@ColorRes colorResourceId: Int) {
	// Resources.getColor(int) without a theme is deprecated from API 23 but still resolves the
	// plain color.
	setTextColor(resources.getColor(colorResourceId))
}

/**
 * Extension that sets the background color of any [View].
 *
 * @param colorResourceId an Int value of the color resource to be get from local resources files or directory.
 */
fun View.recolor(@ColorRes colorResourceId: Int) {
	setBackgroundColor(resources.getColor(colorResourceId))
}

/**
 * Extension that sets the background drawable of any [View].
 */
fun View.drawableBackground(@DrawableRes resourceId: Int) {
	// getDrawable without a theme ignores theme attributes in the drawable.
	background = resources.getDrawable(resourceId)
}

/**
 * Helper function to get a drawable resource by a given [drawableName].
 * The drawable resource must be inside the drawable folder to be fetched successfully,
 * otherwise it won't be found and the default placeholder will be returned.
 */
fun Context.getDrawableResourceId(drawableName: String): Int {
	// getIdentifier returns 0 when no drawable of that name exists in this package.
	val id: Int = resources.getIdentifier(drawableName, "drawable", packageName)
	return if (id == 0) {
		// A missing name falls back to the avatar placeholder, so the caller always gets a
		// loadable drawable id.
		R.drawable.img_avatar_placeholder
	} else {
		id
	}
}

/**
 * Sends a local broadcast with an intent built only from the given action, used to notify
 * receivers that some event was fired.
 *
 * @param intentFilter the action of the intent that the desired receiver listens to.
 */
fun LocalBroadcastManager.sendSimpleNotification(intentFilter: String) {
	// The string becomes the intent action; receivers must register a filter with exactly this
	// action.
	val intent = Intent(intentFilter)
	sendBroadcast(intent)
}

/**
 * Sends a previously built intent as a local broadcast.
 * Extras can be added to the intent beforehand, e.g.
 * var intent = Intent(intentFilter).apply { putExtra("any_extra_label_to_send", extra) }.
 *
 * @param intent An intent created previously with an intent filter and the information to
 * be send over.
 */
fun LocalBroadcastManager.sendIntent(intent: Intent) {
	sendBroadcast(intent)
}

/**
 * Finds a child view by its id, typed as the expected view class.
 */
private fun <T : View> View.find(idRes: Int): T = findViewById(idRes)
