// Stand-in for Firebase Analytics (a Google service that needs a project of its own): it keeps the
// events and the user id it is given, in memory.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    /**
     * Events stay in memory here; the library uploads them.
     */
    val events = mutableListOf<Pair<String, Bundle>>()
    var userId: String? = null
        private set

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to (params ?: Bundle()))
    }

    fun setUserId(id: String?) {
        userId = id
    }

    object Event {
        const val VIEW_ITEM = "view_item"
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val ITEM_BRAND = "item_brand"
        const val VALUE = "value"
        const val CURRENCY = "currency"
    }

    companion object {
        private val sInstance by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = sInstance
    }
}
