/*
 * Contract that lets a presenter drive the main screen: bars, toolbar back button, title, selected
 * page and profile.
 */
package com.evrelor.extrafm.root.contract

interface MainView {

  fun getNumberOfScreens(): Int

  fun showBottomNavigation()

  fun hideBottomNavigation()

  fun openProfile()

  fun setTitle(titleId: Int)

  fun showRadioControl()

  fun hideRadioControl()

  fun showToolbarBackButton(animate: Boolean)

  fun hideToolbarBackButton(animate: Boolean)

  fun selectPage(pageId: Int)

}
