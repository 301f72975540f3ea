/*
 * Account updates for email, avatar, password, shop purchases by item id and credits, with integer
 * results reported through UpdateCallback.
 */
package com.evrelor.extrafm.profile.contract

interface UserUpdate {

    fun performEmailUpdate()

    fun performAvatarUpdate()

    fun performPasswordUpdate(newPassword: String)

    fun purchaseShopItem(id: Int)

    fun updateCredits()

    interface UpdateCallback {
        fun onUpdateComplete(result: Int)
    }

}
