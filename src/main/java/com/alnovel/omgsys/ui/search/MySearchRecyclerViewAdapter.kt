/*
 * Reuses the program row holder from MyChannelProgramRecyclerViewAdapter, so search results look
 * exactly like program rows; only the item type and the listener differ.
 */
package com.alnovel.omgsys.ui.search

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alnovel.omgsys.ui.channelprograms.MyChannelProgramRecyclerViewAdapter
import com.alnovel.omgsys.ui.search.dummy.SearchContent

/**
 * Lists the programs a search found, in the program rows; a tap hands the item to the listener.
 */
class MySearchRecyclerViewAdapter(
    private val mValues: List<SearchContent.SearchItem>,
    private val mListener: SearchFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MyChannelProgramRecyclerViewAdapter.ViewHolder>() {

    /**
     * Relies on the tag set in onBindViewHolder; with no listener a tap does nothing.
     */
    private val mOnClickListener = View.OnClickListener { v ->
        mListener?.onListFragmentInteraction(v.tag as SearchContent.SearchItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MyChannelProgramRecyclerViewAdapter.ViewHolder.create(parent)

    override fun onBindViewHolder(holder: MyChannelProgramRecyclerViewAdapter.ViewHolder, position: Int) {
        val item = mValues[position]
        // Here imagePath is read as a property, whereas the program adapter calls a function for
        // it.
        holder.bind(item.title, item.viewCount, item.comments, item.imagePath)
        with(holder.mView) {
            // Set on each bind because recycled rows keep their last tag.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size
}
