/*
 * Shows one of two video lists, most watched or recently added, and switches between them with two
 * buttons. Parsed items live in the shared VideoContent lists ITEMS and ITEMSRecently, and the
 * recycler view draws ITEMSTOSHOW. fetchContent calls the server only while the selected list is
 * empty and caches the raw response in preferences under the request URL. updateAndReload copies
 * the selected list into ITEMSTOSHOW, or parses the cached response when that list is empty.
 * updateData does the parsing for both paths, then refreshes the screen on the UI thread.
 */
package com.alnovel.omgsys.ui.videos

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnovel.omgsys.R
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.ui.videos.dummy.VideoContent
import com.alnovel.omgsys.util.PrefUti
import com.alnovel.omgsys.widgets.PButton
import com.alnovel.omgsys.widgets.ViewDialog
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * A fragment showing a list of videos, either the most watched or the recently added ones.
 */
class VideosItemFragment : BaseFragment() {

    /**
     * Selects the list: false means most watched, true means recently added; it is read from the
     * arguments and flipped by the two buttons.
     */
    var isRecently = false
    /**
     * Stays 1 here, so the `when` below picks a LinearLayoutManager.
     */
    private var columnCount = 1
    private var listener: OnListFragmentInteractionListener? = null
    /**
     * The adapter set on the recycler view is built over ITEMSTOSHOW; updateAndReload refills that
     * list before calling notifyDataSetChanged on it.
     */
    var adapter: VideosItemRecyclerViewAdapter? = null

    lateinit var rootView : ViewGroup
    lateinit var recyclerView : RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            isRecently = it.getBoolean(IS_RECENTLY)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootView = inflater.inflate(R.layout.fragment_videositem_list, container, false)  as ViewGroup
        recyclerView = rootView.findViewById(R.id.list)

        // Set the adapter
        if (recyclerView is RecyclerView) {
            with(recyclerView) {
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = VideosItemRecyclerViewAdapter(VideoContent.ITEMSTOSHOW, listener, activity)
            }
            // Keeps a typed reference so updateAndReload and updateData can notify the adapter
            // later.
            this.adapter = recyclerView.adapter as VideosItemRecyclerViewAdapter
        }

        updateBasicUI()

        updateAndReload()

        // The fetch is posted 190 ms later on this thread's looper, so it starts only after this
        // method has returned the view.
        Handler().postDelayed(Runnable { this.fetchContent() }, 190)

        return rootView
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Item taps do nothing; onDetach clears this listener.
        listener = object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(item: VideoContent.VideoItem) {

            }
        }
    }

    /**
     * Makes the buttons mirror isRecently, so exactly one is selected and has white text. It needs
     * a non-null context, so it only works while the fragment is attached.
     */
    fun updateButtonState(){
        if(rootView == null) return
        val rootView = rootView!!
        val mostWatchedBtn = rootView.findViewById<PButton>(R.id.most_watched_button)
        mostWatchedBtn.isSelected = !this.isRecently
        val recentlyAddedBtn = rootView.findViewById<PButton>(R.id.recently_added_button)
        recentlyAddedBtn.isSelected = this.isRecently

        mostWatchedBtn.setTextColor(
            ContextCompat.getColor(
                this.context!!,
                if(this.isRecently) R.color.selector_unselected_color else R.color.white
            )
        )
        recentlyAddedBtn.setTextColor(
            ContextCompat.getColor(
                this.context!!,
                if(this.isRecently) R.color.white else R.color.selector_unselected_color
            )
        )
    }

    /**
     * The click handlers ignore taps on the button that is already active.
     */
    override fun updateBasicUI() {
        super.updateBasicUI()

        updateButtonState()

        val rootView = rootView ?: return

        this.updateTitle(R.string.videos)


        rootView.findViewById<PButton>(R.id.most_watched_button).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                if(!isRecently) return
                isRecently = false
                updateButtonState()
                // fetchContent only starts a request, or does nothing if the list is already
                // filled; updateAndReload then shows what memory or the cache holds right away.
                fetchContent()
                updateAndReload()
            }
        })

        rootView.findViewById<PButton>(R.id.recently_added_button).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                if(isRecently) return
                isRecently = true
                updateButtonState()
                fetchContent()
                updateAndReload()
            }
        })

    }

    /**
     * Throws UninitializedPropertyAccessException if called before onCreateView has assigned
     * rootView.
     */
    override fun rootView(): ViewGroup {
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun fetchContent() {

        // Only load from the server when the selected list is still empty
        if(isRecently && VideoContent.ITEMSRecently.isNotEmpty()) return
        if(!isRecently && VideoContent.ITEMS.isNotEmpty()) return

        // Pins the list this request is for, because isRecently can flip before the response
        // arrives.
        val isRequestRecently = this.isRecently
        // The callbacks reach the fragment only through this weak reference, so they don't keep it
        // alive; get() returns null once it is gone.
        val weakThis = WeakReference<VideosItemFragment>(this)

        progressDialog = ViewDialog(activity!!)
        progressDialog?.setCancelable(false)
        progressDialog?.show()

        // Computed once, so the cache key matches the list that was requested even if the user
        // switches lists meanwhile.
        val url = urlString()

        ServiceRequest().get(url, weakThis.get()?.context!!, null, object: ServiceRequest.ServiceResponseHandler{
            override fun onSuccess(jsonObject: JSONObject) {
                try{

                    // A response that fails this check is neither parsed nor cached, but the
                    // dialog is still dismissed below.
                    if(ServiceRequest.isSuccess(jsonObject)) {

                        val responseString = jsonObject.toString()

                        // Skip the update when the user switched lists while the request was running
                        if(isRequestRecently == isRecently){
                            updateData(jsonObject, isRequestRecently, weakThis)
                        }

                        // The response is cached under its URL once it parsed, and also when it is
                        // for the list the user left, so that it is still stored for later use.
                        PrefUti.setSharedString(url, responseString, weakThis.get()?.context!!)

                    }
                }catch (e: Exception){
                    // Any parse failure, including a null item hitting the !! in updateData, empties
                    // the requested list and falls back to redrawing from the cached response.
                    if(isRequestRecently) VideoContent.ITEMSRecently.clear() else VideoContent.ITEMS.clear()
                    weakThis.get()?.activity?.runOnUiThread {
                        weakThis.get()?.updateAndReload()
                    }
                }

                weakThis.get()?.activity?.runOnUiThread {
                    progressDialog?.dismiss()
                }
            }

            override fun onFailure(error: String) {
                weakThis.get()?.activity?.runOnUiThread {
                    progressDialog?.dismiss()
                }
            }

        })
    }

    /**
     * Replaces the list chosen by isRequestRecently with items parsed from the "data" array, then
     * reloads the screen on the UI thread.
     */
    internal fun updateData(jsonObject: JSONObject, isRequestRecently: Boolean, weakThis: WeakReference<VideosItemFragment>){
        // getJSONArray throws JSONException when "data" is missing or isn't an array; on the fetch
        // path, the catch in fetchContent handles it.
        val data = jsonObject.getJSONArray("data")
        // An empty array changes nothing, so the refresh below can't re-parse an empty cache again
        if(data != null && data.length() > 0){
            // Clearing first means a repeated response replaces the items instead of appending
            // duplicates.
            if(isRequestRecently) VideoContent.ITEMSRecently.clear() else VideoContent.ITEMS.clear()
            for(i in 0 until data.length()){

                if(isRequestRecently) {
                    VideoContent.ITEMSRecently.add(
                        VideoContent.VideoItem.fromJson(
                            data.get(i).toString()
                        )!!
                    )
                    continue
                }

                VideoContent.ITEMS.add(
                    VideoContent.VideoItem.fromJson(
                        data.get(i).toString()
                    )!!
                )

            }

            // runOnUiThread runs at once when already on the UI thread. Example: switching to an
            // empty recent list whose cache holds 3 items clears ITEMSTOSHOW, parses 3 items into
            // ITEMSRecently, and this nested updateAndReload then copies those 3 items and stops,
            // since the list is no longer empty.
            weakThis.get()?.activity?.runOnUiThread {

                weakThis.get()?.updateAndReload()
                weakThis.get()?.adapter?.notifyDataSetChanged()

            }
        }
    }

    /**
     * The result is also the preferences key under which fetchContent stores the response and
     * updateAndReload reads it back.
     */
    fun urlString() : String{
        return if(isRecently) "https://videos-service.example/api/videos/recently-added"
        else "https://videos-service.example/api/videos/most-watched"
    }

    internal fun updateAndReload(){

        if(rootView == null) return

        // Cleared on every call, so ITEMSTOSHOW only ever holds the list that is currently
        // selected.
        VideoContent.ITEMSTOSHOW.clear()

        // Fall back to the cached response when the list has not been loaded yet
        if(isRecently) {
            VideoContent.ITEMSTOSHOW.addAll(VideoContent.ITEMSRecently)
            if(VideoContent.ITEMSRecently.isEmpty()){
                val responseString = PrefUti.getSharedString(urlString(), null, context!!)

                if(responseString != null)
                    updateData(JSONObject(responseString), isRecently, WeakReference<VideosItemFragment>(this))
            }
        }
        else {
            VideoContent.ITEMSTOSHOW.addAll(VideoContent.ITEMS)
            if(VideoContent.ITEMS.isEmpty()){
                val responseString = PrefUti.getSharedString(urlString(), null, context!!)

                if(responseString != null)
                    updateData(JSONObject(responseString), isRecently, WeakReference<VideosItemFragment>(this))
            }
        }

        adapter?.notifyDataSetChanged()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Asks the framework to dispatch window insets to this view again.
        view?.let { ViewCompat.requestApplyInsets(it) }

    }

    /**
     * Callback for interactions with a video item in the list.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: VideoContent.VideoItem)
    }

    companion object {

        const val IS_RECENTLY = "is_recently"

        /**
         * The flag is stored in the arguments and read back into isRecently in onCreate.
         */
        @JvmStatic
        fun newInstance(recently: Boolean) =
            VideosItemFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(IS_RECENTLY, recently)
                }
            }
    }
}
