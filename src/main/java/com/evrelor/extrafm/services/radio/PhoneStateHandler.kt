package com.evrelor.extrafm.services.radio

import android.telephony.PhoneStateListener

import com.evrelor.extrafm.services.radio.contract.PbPhoneStateListener

import java.lang.ref.WeakReference

/**
 * Passes each call state on to the listener while it is still alive; held weakly so the telephony
 * service does not keep the radio service in memory.
 */
class PhoneStateHandler(private val mListener: WeakReference<PbPhoneStateListener>) : PhoneStateListener() {

    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        // Once the listener has been collected, states are dropped. The phone number is never
        // passed on.
        mListener.get()?.phoneStateChanged(state)
    }
}
