/*
 * Shows a dialog whose body is the string resource passed as textId, looked up through the owning
 * activity. It has one close button that gives a tap haptic and dismisses the dialog.
 */
package com.evrelor.extrafm.shop

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.evrelor.extrafm.R

class DisplayTextDialog(private val activity: Activity, private val textId: Int) : Dialog(activity), View.OnClickListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_text_dialog)

        val textView = findViewById<TextView>(R.id.textToDisplay)
        // getText keeps any styling in the resource, which getString would drop.
        textView.text = activity.getText(textId)
        findViewById<Button>(R.id.buttonCloseTextDialog).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        dismiss()
    }
}
