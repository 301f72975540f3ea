package com.evrelor.extrafm.extensions

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.evrelor.extrafm.root.GlideApp

/**
 * Extension function that loads resources with [Glide] from a remote uri given.
 *
 * @param resourceUrl String which contains the url of the resource on the server.
 */
fun ImageView.glideLoadRemote(resourceUrl: String) {
	// Plain Glide is used here while the circle-crop variants use GlideApp, whose generated API
	// exposes circleCrop().
	Glide.with(this)
			.load(resourceUrl)
			.into(this)
}

/**
 * Extension function that loads resources with [Glide] and applies a
 * circle transformation when received.
 *
 * @param resourceUrl String which contains the url of the resource on the server.
 */
fun ImageView.glideLoadRemoteWithCircleCrop(resourceUrl: String) {
	// The load is tied to this view's lifecycle, and a later load into the same view cancels this
	// one.
	GlideApp.with(this)
			.load(resourceUrl)
			.circleCrop()
			.into(this)
}

/**
 * Extension function that loads resources with [Glide] from a local uri given.
 *
 * @param resourceId Int value that contains the id of the resource to load from the file.
 */
fun ImageView.glideLoadLocal(resourceId: Int) {
	Glide.with(this)
			.load(resourceId)
			.into(this)
}

/**
 * Extension function that loads resources with [Glide] and applies a
 * circle transformation when received.
 *
 * @param resourceId Int value that contains the id of the resource to load from the file.
 */
fun ImageView.glideLoadLocalWithCircleCrop(resourceId: Int) {
	GlideApp.with(this)
			.load(resourceId)
			.circleCrop()
			.into(this)
}
