/*
 * An edit text that claims the back key before the keyboard sees it and tells a registered
 * listener when back is released.
 */
package com.evrelor.extrafm.chat

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class KeyInterceptorEditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs) {

    private var mCallback: KeyboardCollapseListener? = null

    interface KeyboardCollapseListener {
        fun onKeyboardCollapsed()
    }

    /**
     * Both the down and up events of back are consumed, so the keyboard does not act on them
     * itself, while other keys pass through unchanged.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event?.action == KeyEvent.ACTION_DOWN) return true
            if (event?.action == KeyEvent.ACTION_UP) {
                mCallback?.onKeyboardCollapsed()
                return true
            }
        }

        return false
    }

    fun setKeyboardListener(callback: KeyboardCollapseListener) {
        mCallback = callback
    }

    fun removeKeyboardListener() {
        mCallback = null
    }
}
