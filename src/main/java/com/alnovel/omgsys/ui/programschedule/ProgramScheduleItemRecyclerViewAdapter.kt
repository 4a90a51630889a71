/*
 * Binds ProgramSchedule rows (title, time and logo) into fragment_programscheduleitem views. As in
 * the other lists, each row's view tag carries its item, so one shared click listener can hand it
 * to the fragment's listener.
 */
package com.alnovel.omgsys.ui.programschedule

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.programschedule.dummy.ProgramScheduleContent.ProgramSchedule
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.widgets.DefaultTextView
import com.bumptech.glide.Glide

/**
 * Lists the selected day's broadcasts; a tap hands the row's item to the fragment's listener.
 */
class ProgramScheduleItemRecyclerViewAdapter(
    private val mValues: List<ProgramSchedule>,
    private val mListener: ProgramScheduleItemFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<ProgramScheduleItemRecyclerViewAdapter.ViewHolder>() {

    /**
     * With no listener a tap is dropped.
     */
    private val mOnClickListener = View.OnClickListener { v ->
        mListener?.onListFragmentInteraction(v.tag as ProgramSchedule)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_programscheduleitem, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mTitleView.text = AppUtil.string(item.title)
        holder.mTimeView.text = AppUtil.string(item.time)
        // Every bind starts a fresh load, which replaces any earlier load into the recycled
        // ImageView.
        Glide.with(holder.mView.context).setDefaultRequestOptions(AppUtil.requestOptions()).load(item.imagePath).into(holder.mLogoView)
        with(holder.mView) {
            // Set on every bind, since a recycled row would otherwise still point at its old item
            // when tapped.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Inner, so each holder keeps a reference to its adapter, though it reads nothing from it.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mLogoView: ImageView = mView.findViewById(R.id.logo_image_view)
        val mTitleView: TextView = mView.findViewById<DefaultTextView>(R.id.title_text_view)
        val mTimeView: TextView = mView.findViewById<DefaultTextView>(R.id.time_text_view)
    }
}
