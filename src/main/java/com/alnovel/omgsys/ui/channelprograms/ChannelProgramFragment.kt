/*
 * Shows a list of channel programs that switches between a live and an archive feed with two
 * buttons. For each fetch, a cached JSON array for the current URL and layout direction is shown
 * first, then the same URL is requested. A successful response rewrites the shared
 * ChannelProgramsContent.ITEMS list, saves the array back to the cache and refreshes the adapter.
 * A fetch runs 400 ms after every resume and after each button tap, and pausing cancels a pending
 * delayed fetch. Item clicks open ProgramDetailsFragment through a listener that exists only while
 * the fragment is attached.
 */
package com.alnovel.omgsys.ui.channelprograms

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnovel.omgsys.R
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.ui.channelprograms.dummy.ChannelProgramsContent
import com.alnovel.omgsys.ui.channelprograms.dummy.ChannelProgramsContent.ChannelProgramsItem
import com.alnovel.omgsys.ui.programdetails.ProgramDetailsFragment
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.util.PrefUti
import com.alnovel.omgsys.widgets.PButton
import com.alnovel.omgsys.widgets.ViewDialog
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * A fragment representing a list of Items.
 */
class ChannelProgramFragment : BaseFragment() {

    /**
     * Nothing in this class changes it from 1, so the list always gets a LinearLayoutManager.
     */
    private var columnCount = 1

    /**
     * Set in onAttach, which runs before onCreateView, so the adapter receives a non-null listener
     * when it is built.
     */
    private var listener: OnListFragmentInteractionListener? = null
    var adapter: MyChannelProgramRecyclerViewAdapter? = null

    /**
     * Chooses the URL, the cache key and which button is highlighted. It starts from the arguments
     * and changes on button taps.
     */
    var isArchive = false
    lateinit var rootView: ViewGroup
    private val handler = Handler()
    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Defaults to false, which is the live feed, when newInstance did not supply the flag.
            isArchive = it.getBoolean(IS_RECENTLY)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        rootView = inflater.inflate(R.layout.fragment_channelprogram_list, container, false) as ViewGroup
        val view = rootView

        // Set the adapter
        view.findViewById<RecyclerView>(R.id.list).apply {
            recyclerView = this
            layoutManager = when {
                columnCount <= 1 -> LinearLayoutManager(context)
                else -> GridLayoutManager(context, columnCount)
            }

            // The qualified name is needed here because, inside apply, a plain adapter would mean
            // RecyclerView.adapter.
            this@ChannelProgramFragment.adapter =
                MyChannelProgramRecyclerViewAdapter(ChannelProgramsContent.ITEMS, listener)
            this.adapter = this@ChannelProgramFragment.adapter
        }

        // Must run after rootView is assigned, since the buttons are looked up from it.
        updateBasicUI()
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(item: ChannelProgramsItem?) {
                // Replaces the content of R.id.fragment_layout with the details of the clicked
                // item.
                moveToFragment(
                    ProgramDetailsFragment.newInstance(item!!),
                    R.id.fragment_layout
                )
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun fetchContent() {
        val weakRef = WeakReference(this)

        val url = urlString()
        // Shared preferences are read under cacheKey(), so live and archive each keep their own
        // copy, as does each layout direction.
        val cachedData = PrefUti.getSharedString(cacheKey(), null, context!!)
        var cachedDataUsed = false
        if (cachedData != null) {
            val dataArray = JSONArray(cachedData)
            updateData(dataArray, weakRef)
            weakRef.get()?.updateAndReload()
            cachedDataUsed = true
        }

        // A new dialog is built on every fetch. It is shown only when there was no cache, so the
        // list appears without a spinner when cached data exists.
        progressDialog = ViewDialog(activity!!)
        // Each request closes the dialog it showed, even when a later fetch replaced the field.
        val dialog = progressDialog
        progressDialog?.setCancelable(false)
        if (!cachedDataUsed) {
            progressDialog?.show()
        }

        ServiceRequest().get(
            url,
            weakRef.get()?.context!!,
            null,
            object : ServiceRequest.ServiceResponseHandler {
                override fun onSuccess(jsonObject: JSONObject) {
                    weakRef.get()?.activity?.runOnUiThread {
                        dialog?.dismiss()
                    }
                    try {
                        // When the response is not a success, nothing is updated and ITEMS keeps
                        // its earlier entries.
                        if (ServiceRequest.isSuccess(jsonObject)) {
                            // Throws JSONException when there is no data array, which the catch
                            // block below handles.
                            val dataArray = jsonObject.getJSONArray("data")

                            weakRef.get()?.activity?.runOnUiThread {
                                // Ignore responses for a tab that is no longer selected
                                if (url == urlString()) {
                                    updateData(dataArray, weakRef)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // The list is only redrawn here, still showing whatever ITEMS held before
                        // this response.
                        weakRef.get()?.activity?.runOnUiThread {
                            weakRef.get()?.updateAndReload()
                        }
                    }
                }

                override fun onFailure(error: String) {
                    weakRef.get()?.activity?.runOnUiThread {
                        // A failure only closes the dialog, so the cached or previous items stay
                        // on screen.
                        dialog?.dismiss()
                    }
                }
            }
        )
    }

    /**
     * A null array changes nothing. For example, a three-element array leaves exactly three items,
     * rewrites the cache and redraws the list.
     */
    private fun updateData(dataArray: JSONArray?, weakRef: WeakReference<ChannelProgramFragment>) {
        if (dataArray != null) {
            // An item whose fromJson returns null makes the !! throw after ITEMS has already been
            // cleared. The array is cached only once every item parsed, so the next fetch never
            // reads back an array that throws.
            ChannelProgramsContent.ITEMS.clear()
            for (i in 0 until dataArray.length()) {
                ChannelProgramsContent.ITEMS.add(
                    ChannelProgramsItem.fromJson(
                        dataArray.get(
                            i
                        ).toString()
                    )!!
                )
            }
            // Saved under the current cacheKey(). The url check before this call means that key
            // belongs to the response being stored.
            PrefUti.setSharedString(cacheKey(), dataArray.toString(), weakRef.get()?.context!!)
            weakRef.get()?.updateAndReload()
        }
    }

    /**
     * The live URL followed by the string from layoutDirection, so the same feed is cached
     * separately for each direction.
     */
    fun cacheKey(): String {
        return urlString() + AppUtil.layoutDirection(context!!)
    }

    fun urlString(): String {
        return if (isArchive) {
            "https://tv.example/api/programs/archive"
        } else {
            "https://tv.example/api/programs/live"
        }
    }

    private fun updateAndReload() {
        // Requires onCreateView to have run, because adapter is null before that.
        adapter!!.notifyDataSetChanged()
    }

    /**
     * The live button is selected and white when isArchive is false, and the archive button is the
     * mirror case.
     */
    private fun updateButtonState() {
        val view: View = rootView
        view.findViewById<PButton>(R.id.most_watched_button)!!.isSelected = !isArchive
        view.findViewById<PButton>(R.id.recently_added_button)!!.isSelected = isArchive
        view.findViewById<PButton>(R.id.most_watched_button)!!.setTextColor(
            ContextCompat.getColor(
                context!!,
                if (isArchive) R.color.selector_unselected_color else R.color.white
            )
        )
        view.findViewById<PButton>(R.id.recently_added_button)!!.setTextColor(
            ContextCompat.getColor(
                context!!,
                if (isArchive) R.color.white else R.color.selector_unselected_color
            )
        )
    }

    /**
     * Runs from onCreateView and attaches the two tab click handlers.
     */
    override fun updateBasicUI() {
        super.updateBasicUI()

        updateButtonState()
        updateTitle(R.string.channel_programs)

        val view: View = rootView
        val liveButton: PButton? = view.findViewById(R.id.most_watched_button)
        val archiveButton: PButton? = view.findViewById(R.id.recently_added_button)

        liveButton!!.setOnClickListener {
            isArchive = false
            updateButtonState()

            fetchContent()
            // Redraws right away. If the new tab has no cache, the previous tab's items stay
            // visible behind the dialog until the response arrives.
            updateAndReload()
        }

        archiveButton!!.setOnClickListener {
            isArchive = true
            updateButtonState()

            fetchContent()
            updateAndReload()
        }
    }

    /**
     * Returns the lateinit field, so calling it before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    override fun rootView(): ViewGroup? {
        super.rootView()

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Both button backgrounds are set again on every resume.
        rootView()?.findViewById<PButton>(R.id.most_watched_button)?.background =
            ContextCompat.getDrawable(context!!, R.drawable.video_left_selector)
        rootView()?.findViewById<PButton>(R.id.recently_added_button)?.background =
            ContextCompat.getDrawable(context!!, R.drawable.video_right_selector)

        // Every resume, including a return from program details, fetches again 400 ms later on the
        // thread that runs onResume, unless the fragment pauses first.
        handler.postDelayed({
            fetchContent()
        }, 400)
    }

    override fun onPause() {
        // Removing every pending callback cancels a delayed fetch that has not fired yet.
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    /**
     * Receives clicks on items of the program list.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: ChannelProgramsItem?)
    }

    companion object {
        /**
         * The argument key that onCreate reads into isArchive.
         */
        const val IS_RECENTLY = "IS_RECENTLY"

        @JvmStatic
        fun newInstance(archive : Boolean) =
            ChannelProgramFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(IS_RECENTLY, archive)
                }
            }
    }
}
