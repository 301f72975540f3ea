/*
 * Picks the first profile screen: the user fragment when logged in, otherwise login, both without
 * animation. After cleanUp nulls the view, later calls do nothing.
 */
package com.evrelor.extrafm.profile

import com.evrelor.extrafm.profile.contract.ProfilePresenter
import com.evrelor.extrafm.profile.contract.ProfileView
import com.evrelor.extrafm.root.ExtraApp

class ProfileActivityPresenter(private var mView:ProfileView?)
    : ProfilePresenter{


    override fun initiate() {
        if(ExtraApp.isUserLoggedIn()){
            mView?.showProfile(false)
        }else{
            mView?.showLogin(false)
        }
    }

    override fun cleanUp() {
        mView = null
    }
}
