/*
 * Switches the profile screen between login and profile content, optionally animated.
 */
package com.evrelor.extrafm.profile.contract

interface ProfileView {

    fun showLogin(animate: Boolean)

    fun showProfile(animate: Boolean)
}
