package com.evrelor.extrafm.root.contract

/**
 * The radio control and its song history: each can be shown or hidden at once or animated.
 */
interface RadioHUDControllable {

  /**
   * True skips the animation, false animates. The same holds for the other three calls.
   */
  fun showRadioHud(showRadioHudImmediately: Boolean)

  fun hideRadioHud(hideRadioHudImmediately: Boolean)

  fun expandHistoryHud(expandHistoryHudImmediately: Boolean)

  fun collapseHistoryHud(collapseHistoryHudImmediately: Boolean)
}
