/*
 * Presenter for the profile screen, started by one initiate call.
 */
package com.evrelor.extrafm.profile.contract

import com.evrelor.extrafm.root.contract.BasePresenter

interface ProfilePresenter : BasePresenter {
    fun initiate()
}
