/*
 * Shows arrayList in a RecyclerView, as a list for one column or a grid for more, with each video
 * drawn by VideosItemRecyclerViewAdapter in its own web view. The column count comes through the
 * arguments bundle built by newInstance and is read in onCreate, before the view is built.
 */
package com.alnovel.omgsys.ui.allepisode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnovel.omgsys.R
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.ui.videos.VideosItemRecyclerViewAdapter
import com.alnovel.omgsys.ui.videos.dummy.VideoContent

/**
 * Lists every episode of a program. The caller fills arrayList before showing it.
 */
class AllEpisodeFragment : BaseFragment() {

    private var columnCount = 1
    /**
     * The adapter keeps this same list object, so items added before onCreateView show up;
     * additions made later need the adapter to be notified.
     */
    val arrayList = ArrayList<VideoContent.VideoItem>()
    lateinit var rootView: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key yields 0, which the layout choice treats like 1.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootView = inflater.inflate(R.layout.fragment_allepisode_list, container, false) as ViewGroup
        with(rootView.findViewById<RecyclerView>(R.id.list)) {
            layoutManager = when {
                columnCount <= 1 -> LinearLayoutManager(context)
                else -> GridLayoutManager(context, columnCount)
            }
            // With no listener, a tap on a row does nothing; passing the activity lets full-screen
            // video use its videoLayout.
            adapter = VideosItemRecyclerViewAdapter(arrayList, null, activity)
        }
        updateBasicUI()
        return rootView
    }

    override fun updateBasicUI() {
        super.updateBasicUI()
        updateTitle(R.string.videos)
    }

    override fun rootView(): ViewGroup? {
        return rootView
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            AllEpisodeFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
