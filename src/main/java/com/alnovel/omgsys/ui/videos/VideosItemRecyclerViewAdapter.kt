/*
 * Binds each VideoItem to a row with a title, a visit count and an embedded web view that loads
 * the video's url. Loading is posted to the row, so it runs after the bind. When the hosting
 * activity has a videoLayout, the row's web view gets a FullscreenChromeClient, so a full-screen
 * video moves there and FullscreenToggleCallback hides the status bar.
 */
package com.alnovel.omgsys.ui.videos

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.programdetails.FullscreenChromeClient
import com.alnovel.omgsys.ui.programdetails.FullscreenToggleCallback
import com.alnovel.omgsys.ui.programdetails.VideoLoadRunnable
import com.alnovel.omgsys.ui.videos.dummy.VideoContent
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.widgets.DefaultTextView
import com.alnovel.omgsys.widgets.VideoEnabledWebView

/**
 * Lists videos, each playing its url in its own web view; a tap hands the item to the listener.
 */
class VideosItemRecyclerViewAdapter(
    private val mValues: List<VideoContent.VideoItem>,
    private val mListener: VideosItemFragment.OnListFragmentInteractionListener?,
    val activity: Activity?
) : RecyclerView.Adapter<VideosItemRecyclerViewAdapter.ViewHolder>() {

    private val mOnClickListener = View.OnClickListener { v ->
        mListener?.onListFragmentInteraction(v.tag as VideoContent.VideoItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_videositem, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.titleTextView.text = AppUtil.string(item.title)
        holder.visitTextView.text = "${item.viewCount ?: 0} ${holder.mView.context.getString(R.string.visit)}"
        // Appending an empty string turns a null url into the text null instead of throwing.
        holder.playVideoInWebView(item.url + "")
        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val nonVideoLayout: RelativeLayout = mView.findViewById(R.id.nonVideoLayout)
        val mWebView: VideoEnabledWebView = mView.findViewById(R.id.webView)
        val titleTextView: TextView = mView.findViewById<DefaultTextView>(R.id.title_text_view)
        val visitTextView: TextView = mView.findViewById<DefaultTextView>(R.id.visit)

        /**
         * Loads the video after the bind; full screen goes to the activity's videoLayout when it has one.
         */
        fun playVideoInWebView(url: String) {
            // Posted to run after the current bind; it runs on every bind, so scrolling back to a
            // row loads its page again.
            itemView.post(VideoLoadRunnable(this, url))
            // Without an activity or its videoLayout, the video still plays inline; only full
            // screen is left unwired.
            val videoLayout = activity?.findViewById<ViewGroup>(R.id.videoLayout) ?: return
            // videoLayout serves both as the view brought to the front and as the container the
            // video is added to; a plain new View serves as the loading view.
            val webChromeClient = FullscreenChromeClient(this, videoLayout, nonVideoLayout, videoLayout, View(activity), mWebView)
            webChromeClient.setOnToggledFullscreen(FullscreenToggleCallback(this))
            mWebView.webChromeClient = webChromeClient
        }
    }
}
