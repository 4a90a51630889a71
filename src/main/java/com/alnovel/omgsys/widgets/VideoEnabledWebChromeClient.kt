/*
 * The web view calls onShowCustomView and onHideCustomView; between those calls, videoView and
 * videoViewCallback hold what is shown, and the optional toggle callback hears of both changes.
 */
package com.alnovel.omgsys.widgets

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

/**
 * Shows a web view's video full screen: the page hands over the video's view, which is put into
 * activityVideoView while activityNonVideoView is hidden, and taken back when full screen ends.
 */
open class VideoEnabledWebChromeClient(
    private val activityNonVideoView: View,
    private val activityVideoView: ViewGroup,
    private val loadingView: View?,
    val webView: VideoEnabledWebView
) : WebChromeClient() {

    interface ToggledFullscreenCallback {
        fun toggledFullscreen(fullscreen: Boolean)
    }

    /**
     * Non-null exactly while a video is shown full screen; onBackPressed checks it.
     */
    private var videoView: View? = null
    private var videoViewCallback: CustomViewCallback? = null
    private var toggledFullscreenCallback: ToggledFullscreenCallback? = null

    fun setOnToggledFullscreen(callback: ToggledFullscreenCallback) {
        toggledFullscreenCallback = callback
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        videoView = view
        videoViewCallback = callback
        activityNonVideoView.visibility = View.INVISIBLE
        // Match-parent params make the video fill the whole video layout.
        activityVideoView.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        activityVideoView.visibility = View.VISIBLE
        toggledFullscreenCallback?.toggledFullscreen(true)
    }

    override fun onHideCustomView() {
        // Returns early when nothing is shown, so a repeated hide leaves the views alone.
        val view = videoView ?: return
        activityVideoView.visibility = View.GONE
        activityVideoView.removeView(view)
        activityNonVideoView.visibility = View.VISIBLE
        // WebChromeClient expects this call once the custom view has been hidden.
        videoViewCallback?.onCustomViewHidden()
        // Cleared here, so onBackPressed returns false from now on.
        videoView = null
        videoViewCallback = null
        toggledFullscreenCallback?.toggledFullscreen(false)
    }

    /**
     * The web view shows this while a video loads; it may be null.
     */
    override fun getVideoLoadingProgressView(): View? = loadingView

    /**
     * Leaves full screen when a video is shown so; true when the back key was used for that.
     */
    fun onBackPressed(): Boolean {
        if (videoView == null) return false
        onHideCustomView()
        return true
    }
}
