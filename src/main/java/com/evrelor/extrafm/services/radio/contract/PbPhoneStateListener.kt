package com.evrelor.extrafm.services.radio.contract

/**
 * Told of each call state (TelephonyManager.CALL_STATE_*).
 */
interface PbPhoneStateListener {

    /**
     * Gets the state int unchanged from PhoneStateHandler, without the phone number.
     */
    fun phoneStateChanged(phoneState: Int)
}
