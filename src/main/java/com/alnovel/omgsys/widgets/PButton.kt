/*
 * Button that, when inflated from XML, reads its first styleable attribute as a font file name and
 * sets the typeface from assets under fonts/. Created from code with only a Context, it keeps the
 * default font.
 */
package com.alnovel.omgsys.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.alnovel.omgsys.R

class PButton : AppCompatButton {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.PButton)
        // The result is null when the attribute is not set in the layout or style.
        val customFont = a.getString(0)
        a.recycle()
        applyFonts(customFont)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.PButton, defStyle, defStyle)
        val customFont = a.getString(0)
        a.recycle()
        applyFonts(customFont)
    }

    internal fun applyFonts(fontName: String?) {

        // Skipping null leaves the inherited typeface; an unknown name makes createFromAsset
        // throw.
        if (fontName == null) {
            return
        }

        val context: Context = context
        val tf = Typeface.createFromAsset(context.assets, "fonts/" + fontName)
        setTypeface(tf)
    }
}
