/*
 * Starts a sign-up request. The callback gets a result code and, when one is given, the server's
 * error.
 */
package com.evrelor.extrafm.profile.contract

import com.evrelor.extrafm.services.network.model.ServerErrorDTO

interface SignUpInteractor {

    fun performSignUp()

    interface SignUpCallback {
        fun onSignInComplete(result: Int, serverErrorDTO: ServerErrorDTO? = null)
    }

}
