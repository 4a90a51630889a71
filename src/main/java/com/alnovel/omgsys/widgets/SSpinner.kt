package com.alnovel.omgsys.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

/**
 * The country picker of the account forms.
 */
class SSpinner(context: Context, attrs: AttributeSet) : AppCompatSpinner(context, attrs)
