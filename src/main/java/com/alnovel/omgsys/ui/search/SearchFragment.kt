/*
 * Shows search results in a list or grid, fetches them from a server using the text in the search
 * bar, and opens a program details screen when a result is tapped. Results live in the shared
 * SearchContent.ITEMS list, which the adapter reads directly; a fetch clears and refills that list
 * and then notifies the adapter. The view must be inflated before fetchContent or updateBasicUI
 * runs, since both find views through rootView. A first fetch is posted shortly after the view is
 * created, and later fetches run when the keyboard's done action fires.
 */
package com.alnovel.omgsys.ui.search

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnovel.omgsys.R
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.ui.channelprograms.dummy.ChannelProgramsContent
import com.alnovel.omgsys.ui.programdetails.ProgramDetailsFragment
import com.alnovel.omgsys.ui.search.dummy.SearchContent
import com.alnovel.omgsys.widgets.DefaultEditText
import com.alnovel.omgsys.widgets.ViewDialog
import java.lang.ref.WeakReference
import java.net.URLEncoder
import org.json.JSONObject

class SearchFragment : BaseFragment() {

    /**
     * Column count read from the arguments; 1 or less gives a vertical list, and anything more
     * gives a grid with that many columns.
     */
    private var columnCount = 1

    private var listener: OnListFragmentInteractionListener? = null
    lateinit var rootView: ViewGroup
    lateinit var recyclerView: RecyclerView
    var adapter: MySearchRecyclerViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // getInt returns 0 when the key is absent, which still selects the list layout.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_search_list, container, false)
        // Kept so that fetchContent, updateBasicUI and rootView() can find views after this method
        // returns.
        rootView = view as ViewGroup

        // Set the adapter
        recyclerView = view.findViewById(R.id.list)
        if (recyclerView is RecyclerView) {
            with(recyclerView) {
                // For example newInstance(3) gives a three-column grid, while newInstance(1) or no
                // argument gives a linear list.
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                // The adapter gets the shared ITEMS list itself, so later changes to that list
                // appear after a notify. The listener is captured here, so onAttach must already
                // have set it, which happens before the view is created.
                adapter = MySearchRecyclerViewAdapter(SearchContent.ITEMS, listener)
            }
            // Keeps a typed reference so updateAndReload can notify without casting.
            this@SearchFragment.adapter =
                recyclerView.adapter as MySearchRecyclerViewAdapter
        }
        updateBasicUI()
        // Runs the first search about 100 ms later on the thread that created the Handler, after
        // the view setup above is done.
        Handler().postDelayed({
            fetchContent()
        }, 100)

        return view
    }

    private fun fetchContent() {
        val queryEditText = rootView.findViewById<DefaultEditText>(R.id.search_bar)
        // An empty search bar gives an empty query string, and the request is still sent.
        val query = if (queryEditText.text.toString().isEmpty()) {
            ""
        } else {
            queryEditText.text.toString()
        }
        // Callbacks reach the fragment only through this weak reference, so a pending request does
        // not keep a collected fragment alive.
        val weakReference = WeakReference(this)
        // A non-cancelable progress dialog covers the screen until the success or failure callback
        // dismisses it.
        progressDialog = ViewDialog(activity!!)
        progressDialog?.setCancelable(false)
        progressDialog?.show()
        // The query text is URL-encoded and appended to the search URL.
        ServiceRequest().get(
            ServerUrls.search + URLEncoder.encode(query, "UTF-8"),
            context!!,
            null,
            object : ServiceRequest.ServiceResponseHandler {
                //on response success
                override fun onSuccess(jsonObject: JSONObject) {
                    weakReference.get()?.activity?.runOnUiThread {
                        progressDialog?.dismiss()
                    }

                    try {
                        // Only a response that passes isSuccess replaces the results; otherwise
                        // the list keeps its previous items.
                        if (ServiceRequest.isSuccess(jsonObject)) {
                            val dataItems = jsonObject.getJSONArray("data")
                            if (dataItems != null) {
                                //remove all previous items
                                SearchContent.ITEMS.clear()
                                //add items to search items
                                for (i in 0 until dataItems.length()) {
                                    // Each array element is turned into a string and parsed into a
                                    // SearchItem; a parse that returns null throws, and the catch
                                    // below then reloads whatever the list holds.
                                    SearchContent.ITEMS.add(SearchContent.SearchItem.fromJson(dataItems.get(i).toString())!!)
                                }

                                weakReference.get()?.activity?.runOnUiThread {
                                    weakReference.get()?.updateAndReload()
                                }
                                //Update UI
                                weakReference.get()?.updateAndReload()
                            }
                        }
                    } catch (e: Exception) {
                        weakReference.get()?.activity?.runOnUiThread {
                            weakReference.get()?.updateAndReload()
                        }
                    }
                }


                //on request failure
                override fun onFailure(error: String) {
                    weakReference.get()?.activity?.runOnUiThread {
                        progressDialog?.dismiss()
                    }
                }
            })
    }

    /**
     * Tells the adapter that the whole shared list may have changed; the adapter must have been
     * set in onCreateView.
     */
    internal fun updateAndReload() {
        adapter!!.notifyDataSetChanged()
    }

    override fun updateBasicUI() {
        super.updateBasicUI()
        updateTitle(R.string.search)
        // The back button pops this fragment.
        rootView.findViewById<ImageButton>(R.id.back_image_view)?.setOnClickListener {
            pop()
        }
        updateAndReload()

        // Pressing done on the keyboard starts a new search; returning false leaves the default
        // editor action handling in place.
        rootView.findViewById<DefaultEditText>(R.id.search_bar)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    fetchContent()
                }
                return@setOnEditorActionListener false
            }
    }

    override fun rootView(): ViewGroup? {
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A tapped result is converted through JSON into a ChannelProgramsItem, and a details
        // fragment is pushed into R.id.fragment_layout.
        listener = object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(item: SearchContent.SearchItem?) {
                val programItem = ChannelProgramsContent.ChannelProgramsItem.fromJson(item!!.toJson())
                moveToFragment(ProgramDetailsFragment.newInstance(programItem!!), R.id.fragment_layout)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment holds no listener after it leaves its activity.
        listener = null
    }

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: SearchContent.SearchItem?)
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        /**
         * Factory that stores the column count in the arguments bundle for onCreate to read.
         */
        @JvmStatic fun newInstance(columnCount: Int) =
                SearchFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_COLUMN_COUNT, columnCount)
                    }
                }
    }
}
