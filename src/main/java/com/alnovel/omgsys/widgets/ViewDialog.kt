/*
 * Shows a title-less loading dialog whose image plays an animated drawable through Glide, and
 * offers a helper that samples a bitmap's overall colour. setCancelable must be called before
 * show(), because show() reads the flag only while building the dialog. Each show() creates a new
 * Dialog and overwrites the stored one, so dismiss() closes only the latest.
 */
package com.alnovel.omgsys.widgets

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.alnovel.omgsys.R
import com.alnovel.omgsys.util.AppUtil
import com.bumptech.glide.Glide
import kotlin.math.roundToInt

 class ViewDialog(internal var activity: Activity) {
internal var  dialog: Dialog? = null
internal var  cancelAble = false
fun show() {
    dialog = Dialog(activity)
    dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog!!.setCancelable(cancelAble)
    dialog!!.setContentView(R.layout.custom_loading_layout)
    val imageView = dialog!!.findViewById<ImageView>(R.id.imageView)
    // The cast requires the image view's parent in custom_loading_layout to be a RelativeLayout,
    // or it throws ClassCastException.
    val params = imageView.layoutParams as RelativeLayout.LayoutParams
    val res: Resources = activity.resources
    // Example: a portrait x of 1080 gives width and height round(270.0) = 270 pixels, keeping the
    // image square.
    if (res.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        params.width = (AppUtil.getScreenDimension(activity).x * 0.25f).roundToInt() // int
        params.height = (AppUtil.getScreenDimension(activity).x * 0.25f).roundToInt() // int
    } else {
        params.width = (AppUtil.getScreenDimension(activity).y * 0.25f).roundToInt() // int
        params.height = (AppUtil.getScreenDimension(activity).y * 0.25f).roundToInt() // int
    }
    imageView.layoutParams = params
    Glide.with(activity)
        .load(R.drawable.giphy)
        .into(imageView)
    imageView.setBackgroundColor(ContextCompat.getColor(activity, R.color.clear))
    // A transparent window background leaves only the animated image visible.
    dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    dialog!!.show()
}

fun dismiss() {
    // Does nothing before show() has run or once the dialog is already hidden.
    if (dialog != null) {
        if (dialog!!.isShowing) dialog!!.dismiss()
    }
}

fun setCancelable(cancelAble: Boolean) {
    this.cancelAble = cancelAble
}

companion object {
    // Scales the bitmap down to a single pixel and reads its colour.
    fun getDominantColor(bitmap: Bitmap): Int {
        val newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true)
        val color = newBitmap.getPixel(0, 0)
        // Only the temporary one-pixel bitmap is recycled; the caller's bitmap stays usable.
        newBitmap.recycle()
        return color
    }
}
}
