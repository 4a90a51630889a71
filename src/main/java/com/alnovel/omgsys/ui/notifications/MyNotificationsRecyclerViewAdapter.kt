/*
 * Shows a list of notification items as rows inflated from a layout, with each item's content
 * passed through AppUtil.htmlString before display. The init block creates one click listener for
 * the whole adapter. Each row stores its bound item in the view tag, and that listener reads the
 * tag back to pass the item to the optional listener.
 */
package com.alnovel.omgsys.ui.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.notifications.dummy.NotificationContent
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.widgets.DefaultTextView

class MyNotificationsRecyclerViewAdapter(
    private val mValues: List<NotificationContent.NotificationItem>,
    private val mListener: NotificationsFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MyNotificationsRecyclerViewAdapter.ViewHolder>() {


    /**
     * One instance serves every row and finds the clicked item from the view tag, so no per-row
     * closures are created.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as NotificationContent.NotificationItem
            // Notify the active callbacks interface (the activity, if the fragment is attached to
            // one) that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_notifications2, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // RecyclerView only asks for positions from 0 until getItemCount(), which is mValues.size.
        val item = mValues[position]
        holder.mContentView.text = AppUtil.htmlString(item.content)

        with(holder.mView) {
            // Rebinding a recycled view overwrites its tag, so a click always reports the item the
            // row currently shows.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    /**
     * mValues is read directly, so a caller that mutates the list must then call
     * notifyDataSetChanged for the rows to match.
     */
    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIdView: ImageView = mView.findViewById(R.id.logo_image_view)
        /**
         * The view is looked up as DefaultTextView but held as a plain TextView.
         */
        val mContentView: TextView = mView.findViewById<DefaultTextView>(R.id.content)

        override fun toString(): String {
            // Appends the currently shown text, in quotes, to the default holder description.
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
