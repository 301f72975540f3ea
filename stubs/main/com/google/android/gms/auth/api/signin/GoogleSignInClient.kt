// Stand-in for Google Sign-In's client (a sign-in service, not rebuilt): its sign-in intent starts
// nothing that this app declares.
package com.google.android.gms.auth.api.signin

import android.content.Intent

class GoogleSignInClient {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
}
