package com.evrelor.extrafm.root.contract

/**
 * Lets a screen veto the hardware back press by returning false.
 */
interface HardwareButtons {

  /**
   * Called when the user presses the back button
   */
  fun allowBackPressed(): Boolean
}
