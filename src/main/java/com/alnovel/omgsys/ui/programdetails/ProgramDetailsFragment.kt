/*
 * Shows one program's details in a grid backed by the shared ProgramDetailContent.ITEMS list,
 * which this fragment refills with data fetched from the server. newInstance stores the program as
 * a field and as JSON in the arguments, and onCreate rebuilds it from that JSON. onCreateView
 * builds the grid, sets the title and starts fetchContent, whose callback replaces ITEMS and then
 * notifies the adapter on the UI thread. The listener made in onAttach lets the adapter request
 * refreshes, switch comment mode, open the comment form or open the full episode list. Because
 * onAttach runs before onCreateView, the adapter is handed that listener rather than null.
 */
package com.alnovel.omgsys.ui.programdetails

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnovel.omgsys.R
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.ui.addcomment.AddCommentFragment
import com.alnovel.omgsys.ui.allepisode.AllEpisodeFragment
import com.alnovel.omgsys.ui.channelprograms.dummy.ChannelProgramsContent
import com.alnovel.omgsys.ui.programdetails.dummy.ProgramDetailContent
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.util.PrefUti
import com.alnovel.omgsys.widgets.ViewDialog
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * A fragment showing the details of a program.
 */
class ProgramDetailsFragment : BaseFragment() {
    /**
     * Grid column count given to GridLayoutManager; newInstance also writes it under
     * ARG_COLUMN_COUNT.
     */
    private var columnCount = 2
    private var listener: OnListFragmentInteractionListener?=null
    /**
     * Program whose id builds the request path and whose title becomes the screen title.
     */
    var item: ChannelProgramsContent.ChannelProgramsItem? = null
    var adapter: MyProgramDetailsRecyclerViewAdapter? = null
    lateinit var rootView: ViewGroup
    lateinit var recyclerView : RecyclerView
    /**
     * Read only when the adapter is built in onCreateView; CommentsUpdated changes this field and
     * then refreshes the adapter.
     */
    var isComments : Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The program comes back from the arguments when the system recreates the fragment.
        arguments?.let { it.getString(ARG_ITEM)?.let { json -> item = ChannelProgramsContent.ChannelProgramsItem.fromJson(json) } }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_programdetails_list, container, false)
        rootView = view as ViewGroup
        // Set the adapter
        val list : View = rootView.findViewById(R.id.list)
        recyclerView = list as RecyclerView
        with(list) {
            layoutManager = GridLayoutManager(context, columnCount)
            // The adapter receives the shared ITEMS list and the listener from onAttach;
            // activity!! requires the fragment to be attached at this point.
            this@ProgramDetailsFragment.adapter = MyProgramDetailsRecyclerViewAdapter(ProgramDetailContent.ITEMS, listener ,activity!!,isComments)
            adapter = this@ProgramDetailsFragment.adapter
            (layoutManager as GridLayoutManager).spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Both branches return 2, so with columnCount 2 every item fills a whole row.
                override fun getSpanSize(i: Int): Int {
                    if (this@ProgramDetailsFragment.adapter!!.getItemViewType(i) == 0) {
                        return 2
                    }
                    return 2
                }
            }
        }
        // The title comes from the program passed in, before the network fetch starts.
        updateBasicUI()
        fetchContent()

        return view
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = object :OnListFragmentInteractionListener {
            override fun updateAdapter() {
                this@ProgramDetailsFragment.updateAdapter()
            }
            override fun CommentsUpdated(isComments: Boolean) {
                this@ProgramDetailsFragment.isComments=isComments
                this@ProgramDetailsFragment.updateAdapter()
            }

            override fun addCommentPressed() {
                // The comment needs the first detail's id, so nothing happens until a detail has
                // been fetched.
                if (ProgramDetailContent.ITEMS.size==0)return
                 if (PrefUti.isLogin(context)) {
                     val fragment = AddCommentFragment.newInstance(object : AddCommentFragment.CommentInterface {
                         override fun commentAddSuccessfully() {
                             // Fetching again after a successful comment reloads ITEMS so the new
                             // comment can be shown.
                             this@ProgramDetailsFragment.fetchContent()
                         }
                     })
                     fragment.programId = ProgramDetailContent.ITEMS.first().id.toString()
                     moveToFragment(fragment, R.id.fragment_layout_detail)
                 }else{
                     AppUtil.displayToast(activity, R.string.must_sign_in)
                 }

            }

            override fun showAllPressed() {
                if (ProgramDetailContent.ITEMS.size==0)return
                 val fragment =AllEpisodeFragment.newInstance(1)
                // Copies the first detail's videos into the new fragment's list; videos must be
                // non-null here or the !! throws.
                fragment.arrayList.addAll(ProgramDetailContent.ITEMS.first().videos!!)
                 moveToFragment(fragment,R.id.fragment_layout_detail)
            }

            override fun onListFragmentInteraction(item: ProgramDetailContent.ProgramDetail?) {
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped on detach; an adapter built after this point would receive null.
        listener = null
    }


    override fun updateBasicUI() {
        super.updateBasicUI()
        if (rootView==null)return
        updateTitleString(item?.title)

    }

    fun updateAdapter() {
            if (recyclerView != null && recyclerView.adapter != null)
                recyclerView.adapter!!.notifyDataSetChanged()
    }

    override fun rootView(): ViewGroup {
        super.rootView()
        return rootView

    }

    interface OnListFragmentInteractionListener {
        fun updateAdapter()
        fun CommentsUpdated(isComments: Boolean)
        fun addCommentPressed()
        fun showAllPressed()
        fun onListFragmentInteraction(item: ProgramDetailContent.ProgramDetail?)
    }

    fun fetchContent() {
        // Callbacks reach the fragment through this weak reference, so if it has been collected
        // they skip their UI work.
        val weakref= WeakReference<ProgramDetailsFragment>(this)
        progressDialog = ViewDialog(activity!!)
        // Captured locally so each callback dismisses the dialog of this fetch even if a later
        // fetch replaces progressDialog.
        val dialog = progressDialog
        progressDialog?.setCancelable(false)
        progressDialog?.show()
        val req = ServiceRequest()
        // The path ends with item's id as text, so id 7 ends it with /7; a null item appends the
        // text null.
        req.get("https://tvapp.example/api/programs/" + item?.id.toString(), weakref.get()?.context!!,
            null,
            object : ServiceRequest.ServiceResponseHandler {
                override fun onSuccess(jsonObject: JSONObject) {
                    // Dismissal and adapter updates are posted to the activity's UI thread.
                    weakref.get()?.activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                          dialog?.dismiss()
                        }
                    })
                    try {
                        if (ServiceRequest.isSuccess(jsonObject))
                        {
                            val data = jsonObject.getJSONObject("data")
                            if (data != null) {

                                // Clearing first leaves exactly one detail in ITEMS, which
                                // addCommentPressed and showAllPressed read with first().
                                ProgramDetailContent.ITEMS.clear()
                                // A null parse result makes !! throw, which the catch below
                                // handles.
                                ProgramDetailContent.ITEMS.add(ProgramDetailContent.ProgramDetail.fromJson(data.toString())!!)
                                weakref.get()?.activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        weakref.get()?.updateAndReload()

                                    }
                                })
                            }
                        }
                    }catch ( ex : Exception)
                    {
                        // Any exception, such as getJSONObject failing on a missing data key,
                        // still refreshes the adapter with whatever ITEMS currently holds.
                        weakref.get()?.activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                weakref.get()?.updateAndReload()
                            }
                        })
                    }

                }

                // Only the dialog is closed; ITEMS keeps its earlier contents.
                override fun onFailure(error: String) {
                    weakref.get()?.activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            dialog?.dismiss()
                        }
                    })
                }
            })
    }

    fun updateAndReload (){
        if (rootView == null) return
        adapter!!.notifyDataSetChanged()

    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"
        const val ARG_ITEM = "item"

        @JvmStatic
        fun newInstance(item: ChannelProgramsContent.ChannelProgramsItem) =
            ProgramDetailsFragment().apply {
                // The arguments bundle survives recreation, while the item field set below serves
                // a fragment used right after creation.
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                    putString(ARG_ITEM, item.toJson())
                }
                this.item = item
            }
    }
}
