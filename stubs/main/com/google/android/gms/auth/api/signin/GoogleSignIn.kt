// Stand-in for Google Sign-In's entry point (a sign-in service, not rebuilt): it hands out the
// stand-in client.
package com.google.android.gms.auth.api.signin

import android.app.Activity

object GoogleSignIn {
    /**
     * Activity and options are ignored here.
     */
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()
}
