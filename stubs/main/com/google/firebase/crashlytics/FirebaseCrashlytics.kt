// Stand-in for Firebase Crashlytics (a Google service that needs a project of its own): it keeps
// the exceptions it is given, in memory.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    val recordedExceptions: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())

    fun recordException(throwable: Throwable) {
        // Only kept in memory, never reported.
        recordedExceptions.add(throwable)
    }

    companion object {
        private val sInstance by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = sInstance
    }
}
