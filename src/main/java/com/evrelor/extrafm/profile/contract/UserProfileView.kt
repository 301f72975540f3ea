/*
 * View for the user profile: progress, edit and avatar-selection modes, avatar loading, owned-item
 * counts and messages, plus reading the user's email.
 */
package com.evrelor.extrafm.profile.contract

interface UserProfileView {

    fun showProgress()

    fun hideProgress()

    fun showLogin()

    fun enterEditProfile()

    fun exitEditProfile()

    fun exitAvatarSelectionMode()

    fun getUserEmail(): String

    fun loadAvatarImage(avatarUrl: String)

    fun setupProfileItemRecyclers()

    fun setOwnedAvatars(amount: Int)

    fun setOwnedStickers(amount: Int)

    fun showMessage(messageResourceId: Int)
}
