/*
 * Adapter for a program's detail page, showing only the first element of the list it is given. Row
 * 0 is always a header. Below it come either up to four video rows and a show-all button, or the
 * discussion comments and an add-comment button. The mutable isComments flag picks between these
 * two modes. getItemViewType and getItemCount both read it, so they must stay in step. The
 * header's two tab buttons change the flag and report the new mode to the listener through
 * CommentsUpdated.
 */
package com.alnovel.omgsys.ui.programdetails

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.programdetails.dummy.ProgramDetailContent
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.widgets.DefaultTextView
import com.alnovel.omgsys.widgets.PButton
import com.alnovel.omgsys.widgets.VideoEnabledWebView
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

/**
 * [RecyclerView.Adapter] that can display a [ProgramDetailContent.ProgramDetail] and makes a call to the
 * specified [ProgramDetailsFragment.OnListFragmentInteractionListener].
 */
class MyProgramDetailsRecyclerViewAdapter(private val mValues: List<ProgramDetailContent.ProgramDetail>,
                                          private val mListener: ProgramDetailsFragment.OnListFragmentInteractionListener?,
                                          val activity: Activity?,
                                          private val Comments: Boolean)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Mutable copy of the constructor flag. Only the header tab clicks change it. Item count and
     * view types read it each time the adapter is queried.
     */
    private var isComments : Boolean = Comments
    private val mOnClickListener: View.OnClickListener

    init {
        // Forwards a click to the listener with a null item.
        mOnClickListener = View.OnClickListener { mListener?.onListFragmentInteraction(null) }


    }

    /**
     * These view type numbers must match the values returned by getItemViewType: 0 header, 1
     * video, 2 comment, 3 add-comment button. Any other value, which in practice is 4, gives the
     * show-all button.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder : RecyclerView.ViewHolder

        when(viewType){
            0 -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.fragment_programdetails, parent, false)
                holder = HeaderViewHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.fragment_videositem, parent, false)
                holder = ViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.program_detail_comments_item, parent, false)
                holder = CommentItemViewHolder(view)
            }
            3 -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.add_comment_buttton_cell, parent, false)
                holder = AddCommentItemViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.show_all_episode_layout, parent, false)
                holder = ShowAllEpisodeItemViewHolder(view)
            }
        }
        return holder
    }

    /**
     * Position 0 falls through every branch and returns 0, the header. Example in video mode with
     * 6 videos: positions 1 to 4 give 1 and position 5 gives 4, matching a count of 2 + 4 = 6.
     */
    override fun getItemViewType(position: Int): Int {

        if((position > 0) && !isComments && mValues.size > 0 && mValues.first().videos != null){
            return if (position <= mValues.first().videos!!.size.coerceAtMost(4))
                1  // video type 1.
            else
                4  //show all episodes button
        }else if(position > 0 && isComments && mValues.size > 0 && mValues.first().discussion != null){
            return if (position <= mValues.first().discussion!!.size)
                2 // comment 2
            else
                return 3 //add comment button.
        }else if(position > 0 && isComments)
            return 3  //add comment button.
        return 0
    }

    /**
     * True while the adapter is in video mode rather than comments mode.
     */
    fun showTwoItems() = !isComments

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position : Int) {
        if (holder is HeaderViewHolder) {
            if (mValues != null) {
                // The header always binds the first element, whatever the position.
                val item = mValues[0]

                holder.mContentView.text = AppUtil.string(item.title)
                // Tab styling is recomputed from isComments on every bind.
                holder.updateButtonState()

                holder.programEpisodeButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The episodes tab resets the mode and notifies the listener on every
                        // click. The comments tab below notifies only when the mode actually
                        // changes.
                        isComments = false
                        mListener?.CommentsUpdated(false)
                    }
                })

                holder.commentsButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (!isComments) {
                            isComments = true
                            mListener?.CommentsUpdated(true)
                        }
                    }
                })

                // Through the safe call, a null viewCount is inserted into the template as the
                // text "null". The same holds for comments on the next line.
                holder.visit.text = "${item.viewCount?.toString()} ${holder.author.context.getString(R.string.visit)}"
                holder.comments.text = "${item.comments?.toString()} ${holder.author.context.getString(R.string.comment)}"
                // This overwrites the AppUtil.string text set above with the raw title.
                holder.mContentView.text = item.title
                holder.detail.text = AppUtil.htmlString(item.content)
                holder.author.text = item.presenter

                // Each social button gets its own listener carrying the item and this holder.
                holder.itemView.findViewById<ImageButton>(R.id.facebook).setOnClickListener(FacebookClickListener(item, holder))

                holder.itemView.findViewById<ImageButton>(R.id.twitter).setOnClickListener(TwitterClickListener(item, holder))

                holder.itemView.findViewById<ImageButton>(R.id.instagram).setOnClickListener(InstagramClickListener(item, holder))

                holder.itemView.findViewById<ImageButton>(R.id.youtube).setOnClickListener(YoutubeClickListener(item, holder))

                // The same imagePath is loaded into both the logo and the author image, each with
                // a different request listener.
                Glide.with(holder.mContentView.context).setDefaultRequestOptions(AppUtil.requestOptions()).load(item.imagePath).
                        listener(LogoLoadListener())
                        .into(holder.logo)
                Glide.with(holder.mContentView.context).setDefaultRequestOptions(AppUtil.requestOptions()).load(item.imagePath).
                        listener(AuthorImageLoadListener()).into(holder.authorImageView)

                // The container is cleared first, so a recycled header does not keep views from a
                // previous bind. The runnable is posted, so it runs later on the UI thread instead
                // of during binding.
                holder.dateContainer.removeAllViews()
                holder.dateContainer.post(DateContainerRunnable(holder, item))
            }
        }else if(holder is ViewHolder){

            // Subtract 1 to skip the header. Type 1 is only returned while videos is non-null and
            // the position is at most min(size, 4), so the index stays between 0 and 3 and the !!
            // holds.
            val item = mValues.first().videos?.get(position - 1)!!
            holder.titleTextView.text = AppUtil.string(item.title)
            holder.playVideoInWebView(item.url + "")

        }else if(holder is CommentItemViewHolder){
            // Same header offset as for videos. The safe calls leave the texts null if the list is
            // missing.
            val item = mValues.first().discussion?.get(position - 1)
            holder.mContentView.text = item?.user
            holder.detail.text = AppUtil.htmlString(item?.body)
            holder.time.text = item?.createdAt
        } else if(holder is AddCommentItemViewHolder){
            // The click listener is set again on every bind, replacing the previous one.
            holder.itemView.findViewById<PButton>(R.id.add_comment).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    mListener?.addCommentPressed()
                }
            })

        }else if(holder is ShowAllEpisodeItemViewHolder){
            holder.itemView.findViewById<PButton>(R.id.show_all).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    mListener?.showAllPressed()
                }
            })
        }
    }

    /**
     * Video mode counts the header, min(videos, 4) rows and one show-all button, but is header
     * only when videos is null or empty. Comments mode counts the header, the comments and one
     * add-comment button, and gives 2 when discussion is null or empty. An empty mValues gives 0.
     */
    override fun getItemCount() = if (mValues.size > 0){
         if(!isComments){
            (if(mValues.first().videos == null)
                1
            else if(mValues.first().videos!!.size > 0)   2 + mValues.first().videos!!.size.coerceAtMost(4)
            else
                1)
        }else{
             (if(mValues.first().discussion == null)
                 2
             else if(mValues.first().discussion!!.size > 0)   2 + mValues.first().discussion!!.size
             else
                 2)

        }

    }else 0

    /**
     * Inner class so that updateButtonState can read the adapter's isComments.
     */
    inner class HeaderViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mContentView: TextView = mView.findViewById<DefaultTextView>(R.id.content)
        val programEpisodeButton: PButton = mView.findViewById<PButton>(R.id.program_episodes)
        val commentsButton: PButton = mView.findViewById<PButton>(R.id.comments_button)
        val logo: CircleImageView = mView.findViewById<CircleImageView>(R.id.logo_image_view)
        val comments: TextView = mView.findViewById<DefaultTextView>(R.id.comments)
        val visit: TextView = mView.findViewById<DefaultTextView>(R.id.visit)
        val detail: TextView = mView.findViewById<DefaultTextView>(R.id.detail_text_view)
        val authorImageView: CircleImageView = mView.findViewById<CircleImageView>(R.id.author_image_view)
        val author: TextView = mView.findViewById<DefaultTextView>(R.id.author_name_text_view)
        val dateContainer: LinearLayout = mView.findViewById<LinearLayout>(R.id.date_time_container)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }

        /**
         * The active tab gets the rounded drawable and white text. The other tab gets no
         * background and the unselected colour.
         */
        fun updateButtonState(){
            programEpisodeButton.background = if(isComments)
                null
            else
                ContextCompat.getDrawable(programEpisodeButton.context, R.drawable.login_button_shpae)


            commentsButton.background = if(isComments)
                ContextCompat.getDrawable(programEpisodeButton.context, R.drawable.login_button_shpae)
            else
                null

            programEpisodeButton.setTextColor(ContextCompat.getColor(programEpisodeButton.context,
                    if(isComments)
                        R.color.selector_unselected_color
                    else
                        R.color.white))

            commentsButton.setTextColor(ContextCompat.getColor(programEpisodeButton.context,
                    if(isComments)
                        R.color.white
                    else
                        R.color.selector_unselected_color))
        }
    }

    /**
     * Row holding a video web view, its title and the layout that is swapped out in fullscreen.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val nonVideoLayout: RelativeLayout = mView.findViewById<RelativeLayout>(R.id.nonVideoLayout)
        val mWebView : VideoEnabledWebView = mView.findViewById<VideoEnabledWebView>(R.id.webView)
        val main: LinearLayout = mView.findViewById<LinearLayout>(R.id.main_item)
        val titleTextView: TextView = mView.findViewById<DefaultTextView>(R.id.title_text_view)

        /**
         * Posts the load to the row's view queue, then attaches a fresh chrome client on each
         * bind.
         */
        fun playVideoInWebView(item: String){
            if(mWebView == null) return
            itemView.post(VideoLoadRunnable(this, item))

            // Throws if activity is null or has no view with id videoLayout.
            val videoLayout = activity?.findViewById<ViewGroup>(R.id.videoLayout)!!

            // Chrome client that moves the video into the activity's video layout when played fullscreen.
            val webChromeClient = FullscreenChromeClient(this@ViewHolder, videoLayout, nonVideoLayout, videoLayout, View(activity!!), mWebView)
            // The toggle callback receives this holder so fullscreen changes can act on this row.
            webChromeClient.setOnToggledFullscreen(FullscreenToggleCallback(this))

            mWebView.setWebChromeClient(webChromeClient)


        }


        override fun toString(): String {
            return super.toString() + " '"
        }

    }

    /**
     * Comment row: the user name, the HTML-formatted body and the creation time.
     */
    inner class CommentItemViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mContentView: TextView = mView.findViewById<DefaultTextView>(R.id.content)
        val detail: TextView = mView.findViewById<DefaultTextView>(R.id.detail_text_view)
        val time: TextView = mView.findViewById<DefaultTextView>(R.id.time_text_view)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }

    }

    /**
     * Holds only the add-comment button. Its listener is wired in onBindViewHolder.
     */
    inner class AddCommentItemViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

    }

    /**
     * Holds only the show-all button. Its click is forwarded to showAllPressed in
     * onBindViewHolder.
     */
    inner class ShowAllEpisodeItemViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

    }



}
