/*
 * Binds ChannelProgramsItem values to program rows and sends taps back through the fragment's
 * listener. Each bound row carries its item as its view tag, and one shared click listener reads
 * that tag back, so no per-row listener is created. The ViewHolder owns both the row layout and
 * the binding, which MySearchRecyclerViewAdapter reuses for search results.
 */
package com.alnovel.omgsys.ui.channelprograms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.channelprograms.dummy.ChannelProgramsContent.ChannelProgramsItem
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.widgets.DefaultTextView
import com.bumptech.glide.Glide

/**
 * Lists programs; a tap hands the row's item to the fragment's listener.
 */
class MyChannelProgramRecyclerViewAdapter(
    private val mValues: List<ChannelProgramsItem>,
    private val mListener: ChannelProgramFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MyChannelProgramRecyclerViewAdapter.ViewHolder>() {

    /**
     * The cast relies on the tag set in onBindViewHolder; with no listener a tap is dropped.
     */
    private val mOnClickListener = View.OnClickListener { v ->
        mListener?.onListFragmentInteraction(v.tag as ChannelProgramsItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder.create(parent)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.bind(item.title, item.viewCount, item.comments, item.imagePath())
        with(holder.mView) {
            // Set on every bind because a recycled row still holds the previous item's tag.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * A program row, also used for search results.
     */
    class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mLogoView: ImageView = mView.findViewById(R.id.logo_image_view)
        val mTitleView: TextView = mView.findViewById<DefaultTextView>(R.id.title_text_view)
        val mVisitView: TextView = mView.findViewById<DefaultTextView>(R.id.visit)
        val mCommentsView: TextView = mView.findViewById<DefaultTextView>(R.id.comments)

        /**
         * Null counts show as 0, so a null viewCount gives 0 followed by the visit string.
         */
        fun bind(title: String?, viewCount: Long?, comments: Long?, imagePath: String?) {
            val context = mView.context
            mTitleView.text = AppUtil.string(title)
            mVisitView.text = "${viewCount ?: 0} ${context.getString(R.string.visit)}"
            mCommentsView.text = "${comments ?: 0} ${context.getString(R.string.comment)}"
            // Glide cancels any earlier load into this ImageView, so a recycled row never receives
            // the previous program's logo.
            Glide.with(context).setDefaultRequestOptions(AppUtil.requestOptions()).load(imagePath).into(mLogoView)
        }

        companion object {
            /**
             * Inflated with attachToRoot false because RecyclerView attaches the row itself.
             */
            fun create(parent: ViewGroup) = ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.fragment_channelprogram, parent, false)
            )
        }
    }
}
