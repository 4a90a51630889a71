/*
 * Text-input widget that, when inflated from XML, reads the first attribute of its styleable as a
 * file name and applies the font asset fonts/<name>. The one-argument constructor reads no
 * attributes and keeps the default typeface.
 */
package com.alnovel.omgsys.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.alnovel.omgsys.R

class DefaultEditText : AppCompatEditText {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.DefaultEditText)
        // Index 0 is the styleable's first attribute; the result is null when layouts omit it.
        val customFont = a.getString(0)
        a.recycle()
        applyFonts(customFont)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.DefaultEditText, defStyle, defStyle)
        val customFont = a.getString(0)
        a.recycle()
        applyFonts(customFont)
    }

    /**
     * A null name keeps the inherited typeface, while a name with no matching asset makes
     * createFromAsset throw.
     */
    internal fun applyFonts(fontName: String?) {

        if (fontName == null) {
            return
        }

        val context: Context = context
        val tf = Typeface.createFromAsset(context.assets, "fonts/$fontName")
        setTypeface(tf)
    }
}
