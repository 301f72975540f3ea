package com.evrelor.extrafm.services.radio.contract

/**
 * A screen that shows the radio's state; told whenever the player's state changes.
 */
interface RadioStateChangeListener {

    /**
     * updateCover says whether the cover image is to change as well.
     */
    fun notifyViewWithUpdates(updateCover: Boolean)
}
