/*
 * Text label that, when inflated from XML, takes its first styleable attribute as a font file name
 * and loads fonts/<name> from assets. The plain Context constructor keeps the default typeface.
 */
package com.alnovel.omgsys.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatTextView
import com.alnovel.omgsys.R

class DefaultTextView : AppCompatTextView {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.DefaultTextView)
        // The string is copied out before recycle(), so the array is released before any font
        // loading starts.
        val customFont = a.getString(0)
        a.recycle()
        applyFonts(customFont)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.DefaultTextView, defStyle, defStyle)
        val customFont = a.getString(0)
        a.recycle()
        applyFonts(customFont)
    }

    internal fun applyFonts(fontName: String?) {

        // No attribute means no font change; the view keeps the typeface set by its style.
        if (fontName == null) {
            return
        }

        val context: Context = context
        // Each view loads its own Typeface from assets; nothing here caches it.
        val tf = Typeface.createFromAsset(context.assets, "fonts/$fontName")
        setTypeface(tf)
        Log.d("fontName", "")
    }
}
