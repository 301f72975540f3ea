package com.evrelor.extrafm.ui

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

/**
 * The app's text field: a profile value that turns editable in edit mode, or a dialog's input.
 */
class ExtraEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs)
