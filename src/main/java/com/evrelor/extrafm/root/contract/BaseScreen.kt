package com.evrelor.extrafm.root.contract

/**
 * Identifies a screen by a numeric ID plus a string resource ID for its title.
 */
interface BaseScreen {

  /**
   * Get ID number of the screen.
   * @return ID of the screen.
   */
  fun getScreenId(): Int

  /**
   * Get String resource of title of the screen.
   * @return ID of the String title resource.
   */
  fun getScreenTitleId(): Int

}
