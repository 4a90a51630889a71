/*
 * Groups stateless Android helpers for screen size and unit conversion, custom centered toasts,
 * email checks, HTML rendering across API levels, JPEG-to-Base64 encoding, content URI lookup,
 * Glide request options, and intents for viewing and sharing. Layout direction depends on the
 * locale stored through PrefUti, so it follows whatever setLocale last saved.
 */
package com.alnovel.omgsys.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.alnovel.omgsys.R
import com.bumptech.glide.request.RequestOptions
import java.io.ByteArrayOutputStream

object AppUtil {


    /**
     * Reads the size from the Activity's window manager display; unlike the width helper, this
     * takes a non-null Activity.
     */
    fun getScreenHeightInPixels(context: Activity): Int {
        val display = context.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.y
    }

    fun getScreenWidthInPixels(context: Activity?): Int {
        // A null activity yields 0 instead of throwing, so callers must treat 0 as an unknown
        // width.
        if (context == null)
            return 0
        val display = context.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    /**
     * Works with any Context because it reads resource display metrics rather than an Activity
     * window.
     */
    fun getScreenDimension(context: Context): Point {
        val displayMetrics = context.resources.displayMetrics

        val point = Point()
        point.x = displayMetrics.widthPixels
        point.y = displayMetrics.heightPixels
        return point
    }

    /**
     * scaledDensity includes the user's font scale; for example, 10sp at scaledDensity 3.0 gives
     * 30px.
     */
    fun spToPx(context: Context, sp: Float): Float {
        return sp * context.resources.displayMetrics.scaledDensity
    }


    fun dpToPx(mContext: Context?, dp: Int): Int {
        if (mContext == null)
            return 0
        val density = mContext.resources.displayMetrics.density
        // The result is truncated toward zero: 10dp at density 1.5 gives 15, and 3dp at 1.5 gives
        // 4, because 4.5 is truncated.
        return (dp.toFloat() * density).toInt()
    }

    fun pxToDp(mContext: Context, px: Int): Int {
        val density = mContext.resources.displayMetrics.density
        // This also truncates, so 5px at density 2.0 gives 2dp, not 3.
        return (px.toFloat() / density).toInt()
    }

    fun displayToast(context: Context?, message: Int) {
        if (context == null)
            return
        // Resolves the string resource and then uses the String overload; a null context shows
        // nothing.
        val msg = context.getString(message)
        displayToast(context, msg)
    }

    fun displayToast(context: Context?, message: String) {
        if (context != null) {

            val inflater = LayoutInflater.from(context)
            // The toast layout must contain a TextView with id textView; without it, setting the
            // text fails with a null view.
            val layout = inflater.inflate(R.layout.toast_layout, null)
            val text = layout.findViewById<TextView>(R.id.textView)
            text.text = message

            val toast = Toast(context)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.duration = Toast.LENGTH_SHORT
            toast.view = layout
            toast.show()
        }
    }


    fun isValidEmail(email: CharSequence?): Boolean {
        try {

            // A null address counts as invalid, and any exception from matching is printed and
            // also yields false.
            return if (email == null) {
                false
            } else {
                Patterns.EMAIL_ADDRESS.matcher(email).matches()

            }
        } catch (e: Exception) {
            println("error is: " + e.message)
        }

        return false
    }


    fun htmlString(text: String?): Spanned {
        val str = string(text)
        val result: Spanned
        // API 24 and above passes the flags; older versions use the single-argument form. str is
        // never null, because string() maps null to "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(str, Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE or Html.FROM_HTML_MODE_COMPACT)

        } else {
            result = Html.fromHtml(str)
        }
        return result

    }


    fun encodeImage(bm: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // Quality 30 keeps the payload small. Base64.DEFAULT wraps the output with line breaks, so
        // receivers must accept them.
        bm.compress(Bitmap.CompressFormat.JPEG, 30, baos)

        val b = baos.toByteArray()
        val encodedImage = Base64.encodeToString(b, Base64.DEFAULT)
        return encodedImage
    }

    // Resolves a content URI to its file path through the "_data" column
    fun getPath(context: Context, uri: Uri): String {
        var result: String? = null
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context.contentResolver.query(uri, proj, null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                val column_index = cursor.getColumnIndexOrThrow(proj[0])
                result = cursor.getString(column_index)
            }
            cursor.close()
        }
        // Returns the literal "Not found" when the query gives no cursor or no row, or when the
        // column is null, so callers must compare against that string rather than null.
        if (result == null) {
            result = "Not found"
        }
        return result
    }


    /**
     * Each call builds a new options object that uses the same placeholder while loading and on
     * error, center-cropped.
     */
    fun requestOptions(): RequestOptions {
        val requestOptions = RequestOptions()
        requestOptions.placeholder(R.drawable.placholder)
        requestOptions.centerCrop()
        requestOptions.error(R.drawable.placholder)
        return requestOptions
    }

    /**
     * Works like requestOptions but uses the avatar drawable and no crop.
     */
    fun requestOptionsAvatar(): RequestOptions {
        val requestOptions = RequestOptions()
        requestOptions.placeholder(R.drawable.blue_avatar)
        requestOptions.error(R.drawable.blue_avatar)
        return requestOptions
    }


    fun openWebPage(context: Context, url: String?) {
        if (url != null) {
            val webpage = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            // The activity starts only when some app can handle the VIEW intent; an unhandled URL
            // or a null url does nothing, with no exception.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            }
        }
    }

    fun shareText(context: Context, text: String) {

        val data = "" + text
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_SUBJECT, " ")
        share.putExtra(Intent.EXTRA_TEXT, data)
        // Always shows a chooser titled with the app name, not a default handler.
        context.startActivity(Intent.createChooser(share, context.resources.getString(R.string.app_name)))

    }


    fun layoutDirection(context: Context): Int {
        // The compare with "ar" ignores case; any other stored locale, including the "en" default,
        // gives left-to-right.
        return if ("ar".equals(PrefUti.getLocale(context), true)) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }

    fun string(text: String?): String {
        return text ?: ""
    }

}
