// Stand-in for Google Sign-In's options (a sign-in service, not rebuilt): only the default set.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
