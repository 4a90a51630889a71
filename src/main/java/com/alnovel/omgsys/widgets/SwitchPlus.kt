package com.alnovel.omgsys.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/**
 * The notifications switch of the settings screen.
 */
class SwitchPlus(context: Context, attrs: AttributeSet) : SwitchCompat(context, attrs)
