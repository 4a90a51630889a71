/*
 * Holds the small callback objects that program detail and video rows hand to Android, Glide and
 * the web view. The social listeners open one of the program's links, and the image listeners only
 * log failures. Two runnables defer work to the row's message queue. The chrome client and the
 * toggle callback together move a playing video into a full-screen layout and hide the status bar,
 * then undo both when it ends.
 */
package com.alnovel.omgsys.ui.programdetails

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.programdetails.dummy.ProgramDetailContent.ProgramDetail
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.widgets.DefaultTextView
import com.alnovel.omgsys.widgets.VideoEnabledWebChromeClient
import com.alnovel.omgsys.widgets.VideoEnabledWebView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Opens the program's page on a social network.
 */
open class SocialClickListener(private val url: String?, private val holder: RecyclerView.ViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The context is taken from the row's item view at click time, not when the listener was
        // built.
        AppUtil.openWebPage(holder.itemView.context, url)
    }
}

/**
 * Each subclass only chooses which link of the item to open; the link is read when the listener is
 * built.
 */
class FacebookClickListener(item: ProgramDetail, holder: RecyclerView.ViewHolder) : SocialClickListener(item.facebook, holder)

class TwitterClickListener(item: ProgramDetail, holder: RecyclerView.ViewHolder) : SocialClickListener(item.twitter, holder)

class InstagramClickListener(item: ProgramDetail, holder: RecyclerView.ViewHolder) : SocialClickListener(item.instagram, holder)

class YoutubeClickListener(item: ProgramDetail, holder: RecyclerView.ViewHolder) : SocialClickListener(item.youtube, holder)

/**
 * Logs a failed image load and leaves the error placeholder to Glide.
 */
open class ImageLoadListener(private val name: String) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        Log.w(name, "image not loaded: $model")
        // Returning false lets Glide go on and set its error drawable; true would mean the
        // listener had handled the failure itself.
        return false
    }

    /**
     * False, so Glide puts the loaded image on the target itself.
     */
    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean) = false
}

class LogoLoadListener : ImageLoadListener("LogoLoadListener")

class AuthorImageLoadListener : ImageLoadListener("AuthorImageLoadListener")

/**
 * Fills the header's date container with one line per broadcast date.
 */
class DateContainerRunnable(private val holder: MyProgramDetailsRecyclerViewAdapter.HeaderViewHolder, private val item: ProgramDetail) : Runnable {
    override fun run() {
        // A null list adds nothing; the container's existing children stay, so each run appends
        // after them.
        item.broadcastDates?.forEach {
            val dateView = DefaultTextView(holder.dateContainer.context)
            dateView.text = it
            holder.dateContainer.addView(dateView)
        }
    }
}

/**
 * Loads an episode into the row's web view.
 */
class VideoLoadRunnable(private val holder: RecyclerView.ViewHolder, private val url: String) : Runnable {
    override fun run() {
        val webView = holder.itemView.findViewById<VideoEnabledWebView>(R.id.webView)
        // JavaScript is turned on before loadUrl, so the page loads with it enabled.
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(url)
    }
}

/**
 * Moves a row's video into the activity's video layout, brought to the front, while it plays full
 * screen.
 */
class FullscreenChromeClient(
    val holder: RecyclerView.ViewHolder,
    private val activityVideoView: ViewGroup,
    nonVideoLayout: View,
    videoLayout: ViewGroup,
    loadingView: View,
    webView: VideoEnabledWebView
) : VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Brought to the front before super makes it visible, so it sits above its sibling views.
        activityVideoView.bringToFront()
        super.onShowCustomView(view, callback)
    }
}

/**
 * Hides the status bar while a row's video plays full screen.
 */
class FullscreenToggleCallback(private val holder: RecyclerView.ViewHolder) : VideoEnabledWebChromeClient.ToggledFullscreenCallback {
    override fun toggledFullscreen(fullscreen: Boolean) {
        // Only an Activity context has a window; for any other context the toggle is ignored.
        val window = (holder.itemView.context as? Activity)?.window ?: return
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}
