/*
 * Shows notifications in a RecyclerView whose adapter wraps the shared NotificationContent.ITEMS
 * list. Whenever the fragment is shown after being hidden, fetchContent requests notifications
 * from the server and refills ITEMS with the parsed items. It then calls updateAndReload, which
 * only tells the adapter to redraw. Because the adapter holds that same list object, refilling
 * ITEMS is what changes the rows. updateAndReload and updateBasicUI need onCreateView to have run
 * first, since they use rootView and adapter.
 */
package com.alnovel.omgsys.ui.notifications

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.ui.notifications.dummy.NotificationContent
import com.alnovel.omgsys.widgets.ViewDialog

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference

import org.json.JSONObject

import com.google.gson.Gson

/**
 * A fragment representing a list of Items.
 */
class NotificationsFragment : BaseFragment() {
    /**
     * Set from arguments in onCreate; newInstance always stores 1, so the list gets a
     * LinearLayoutManager.
     */
    private var columnCount = 1

    /**
     * Passed to the adapter when the view is created; onDetach clears this field, but the adapter
     * keeps the value it was given.
     */
    private var listener: OnListFragmentInteractionListener? = null
    lateinit var rootView : ViewGroup
    lateinit var recyclerView : RecyclerView
    /**
     * Null until onCreateView; updateAndReload dereferences it with !!, so calling it earlier
     * throws.
     */
    var adapter  : MyNotificationsRecyclerViewAdapter? = null


    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(): NotificationsFragment = NotificationsFragment().apply {
            arguments = Bundle().apply { putInt(ARG_COLUMN_COUNT, 1) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, columnCount stays 1.
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootView = inflater.inflate(R.layout.fragment_notifications_list, container, false) as ViewGroup
        recyclerView = rootView.findViewById(R.id.list)
        if(recyclerView  is RecyclerView){
            adapter = MyNotificationsRecyclerViewAdapter(NotificationContent.ITEMS, listener)
            with(recyclerView) {
                // For example, columnCount 1, 0 or -2 gives a vertical list; 3 gives a
                // three-column grid.
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                // Qualified because inside with(recyclerView) a plain adapter would refer to the
                // RecyclerView's own property.
                adapter = this@NotificationsFragment.adapter
            }
        }
        updateBasicUI()

        return rootView
    }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Called on hide/show transitions, so a fetch happens each time the fragment becomes
        // visible again.
        if(!hidden){
            fetchContent()

        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun fetchContent(){
        updateAndReload()
        // Callbacks reach the fragment through reference.get(), which yields null once the
        // fragment is collected; each use is guarded with ?.
        val reference = WeakReference<NotificationsFragment>(this@NotificationsFragment)
        // Created once and reused across fetches; it is not cancelable, so the user cannot dismiss
        // it while loading.
        if(progressDialog==null) {
            progressDialog = ViewDialog(activity!!)
            progressDialog?.setCancelable(false)
        }
        // The dialog appears only when there is nothing to show; cached items stay visible during
        // a refresh.
        if(NotificationContent.ITEMS.isEmpty() )
            progressDialog?.show()
        ServiceRequest().get(
            ServerUrls.notifications_Url,
            reference.get()?.context!!,
            null,
            object : ServiceRequest.ServiceResponseHandler {
                override fun onSuccess(jsonObject: JSONObject) {
                    reference.get()?.activity?.runOnUiThread {
                        progressDialog?.dismiss()
                    }
                try {

                    // Expects {"data": {"notifications": {"data": [...]}}}, and each array element
                    // is parsed by Gson into a NotificationItem.
                    if (ServiceRequest.isSuccess(jsonObject)) {
                        val postObject = jsonObject.getJSONObject("data")
                        if (postObject != null) {
                            val pages = postObject.getJSONObject("notifications")
                                .getJSONArray("data")
                            // Clearing happens only after the nested array is found, so a response
                            // missing those keys throws first and the old items remain.
                            NotificationContent.ITEMS.clear()
                            val gson = Gson()
                            for (page in 0 until pages.length()) {
                                NotificationContent.ITEMS.add(
                                    gson.fromJson(
                                        pages.get(page).toString(),
                                        NotificationContent.NotificationItem::class.java
                                    )!!
                                )

                            }

                            reference.get()?.activity?.runOnUiThread {
                                reference.get()?.updateAndReload()
                            }


                            reference.get()?.updateAndReload()
                        }
                    }


                } catch (e: Exception) {
                    // Any exception, such as a missing key or a Gson failure, is swallowed and the
                    // list is redrawn from whatever ITEMS holds; a failure mid-loop leaves a
                    // partial list.
                    reference.get()?.activity?.runOnUiThread {
                        reference.get()?.updateAndReload()
                    }
                }

                }

                override fun onFailure(error: String) {

                    // A failure only dismisses the dialog; ITEMS and the rows stay as they were.
                    reference.get()?.activity?.runOnUiThread {
                        progressDialog?.dismiss()
                    }
                }



            })
    }
    internal fun updateAndReload(){
        // Fails early when the view has not been created yet
        rootView
        // Only signals a change; the list itself is changed in fetchContent.
        adapter!!.notifyDataSetChanged()


    }

    override fun updateBasicUI() {
        super.updateBasicUI()
        updateTitle(R.string.notefications)
        // The back button is optional in the layout; tapping it pops this fragment.
        rootView.findViewById<ImageButton>(R.id.back_image_view)?.let{it.setOnClickListener {
            pop()
        }}
        // Called without ?., so the layout must contain this view.
        rootView.findViewById<ImageView>(R.id.menu_image_view).setOnClickListener {
            (activity as? MainActivity)?.slidingRootNav?.openMenu()
        }
        rootView.findViewById<CircleImageView>(R.id.user_image_view)?.let{
            it.visibility = View.GONE
        }
        updateAndReload()
    }

    /**
     * Returns this fragment's own root view and ignores the result from super.
     */
    override fun rootView(): ViewGroup? {
        super.rootView()
        return rootView
    }

    /**
     * Callback for clicks on an item of the list.
     */
    interface OnListFragmentInteractionListener {
        /**
         * Invoked by the adapter with the tapped item.
         */
        fun onListFragmentInteraction(item: NotificationContent.NotificationItem)
    }
}
