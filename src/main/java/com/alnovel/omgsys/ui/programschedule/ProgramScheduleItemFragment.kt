/*
 * Shows a week-day strip above a list of broadcast schedule entries and loads the chosen day's
 * entries from a web endpoint. onCreateView builds the list, wires the back button and adds one
 * tappable view per day, then selects day 0. Selecting a new day calls fetchContent. fetchContent
 * first shows any response cached in shared preferences, then requests fresh data; updateData
 * refills the shared ProgramScheduleContent.ITEMS list and tells the adapter to redraw. The
 * position of a tapped view in the day strip is also the index into both day arrays, so content
 * and the names in urlString must stay in the same Saturday-first order.
 */
package com.alnovel.omgsys.ui.programschedule

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alnovel.omgsys.R
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.ui.programschedule.dummy.ProgramScheduleContent
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.util.PrefUti
import com.alnovel.omgsys.widgets.DefaultTextView
import com.alnovel.omgsys.widgets.ViewDialog

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * A fragment showing the broadcast schedule of the selected week day.
 */
class ProgramScheduleItemFragment : BaseFragment() {

    /**
     * Read from the arguments in onCreate; 1 or less gives a single-column list and anything
     * larger gives a grid. newInstance always stores 1.
     */
    private var columnCount = 1
    private var listener: OnListFragmentInteractionListener? = null
    lateinit var recyclerView : RecyclerView
    lateinit var rootView : ViewGroup
    var adapter      : ProgramScheduleItemRecyclerViewAdapter? = null
    /**
     * Starts at -1 so the first selectDay(0) differs from it and triggers a fetch. urlString
     * indexes with it, so it must be 0 to 6 before any fetch.
     */
    var selectedDay = -1

    /**
     * Holds string resource ids turned into text; addDayViews turns each one back into an Int for
     * setText.
     */
    val content : Array<String>

    init {
        content = arrayOf (
            R.string.SAT.toString(),
            R.string.SUN.toString(),
            R.string.MON.toString(),
            R.string.TUE.toString(),
            R.string.WED.toString(),
            R.string.THU.toString(),
            R.string.FRI.toString())

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_programscheduleitem_list, container, false)
        rootView = view as ViewGroup

        // Set the adapter
        val list = rootView.findViewById<RecyclerView>(R.id.list)
        recyclerView = list
        if (list is RecyclerView) {
            with(list) {
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                // The adapter is stored on the fragment as well, because updateAndReload calls it
                // later with !!. It is built over ProgramScheduleContent.ITEMS, which updateData
                // clears and refills.
                this@ProgramScheduleItemFragment.adapter = ProgramScheduleItemRecyclerViewAdapter(ProgramScheduleContent.ITEMS, listener)
                adapter = this@ProgramScheduleItemFragment.adapter
            }
        }

        // Both calls need rootView and the adapter set above. addDayViews also starts the first
        // fetch through selectDay(0).
        updateBasicUI()
        addDayViews()

        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A no-op listener, so taps on list items do nothing here.
        listener = object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(item: ProgramScheduleContent.ProgramSchedule?) {

            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Adds the layout direction to the URL, so each day gets a separate cache entry for each text
     * direction. Callers store the entry under the key's hashCode.
     */
    fun cacheKey() : String {
        return urlString()+
            AppUtil.layoutDirection(context!!).toString()
    }

    fun urlString() : String {
        val days = arrayOf(  "Saturday", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday")
        return "https://schedule.example/api/broadcast/"+days[selectedDay]
    }

    /**
     * ITEMS is emptied first, so a day with no cache shows an empty list while its request runs.
     */
    private fun fetchContent() {
        ProgramScheduleContent.ITEMS.clear()
        val cacheContent = PrefUti.getSharedString(
            cacheKey().hashCode().toString(),
            null,
            context!!
        )
        if (cacheContent != null) {
            updateData(JSONObject(cacheContent), WeakReference(this))
        }
        updateAndReload()
        val fragRef = WeakReference(this)
        // The URL and cache key are captured before the request so that onSuccess caches the
        // response under its own day and drops it when it arrives after the user switched days.
        val url = urlString()
        val key = cacheKey()
        // The dialog blocks the screen only when nothing was cached. With a cache, the cached
        // entries stay visible while the refresh runs.
        progressDialog = ViewDialog(activity!!)
        progressDialog?.setCancelable(false)
        if(cacheContent == null) progressDialog?.show()
        ServiceRequest().get(url, fragRef.get()?.context!!, null, object  : ServiceRequest.ServiceResponseHandler{

                override fun onSuccess(jsonObject: JSONObject) {
                    try {
                        if (ServiceRequest.isSuccess(jsonObject)) {
                            val data = jsonObject.getJSONObject("data")
                            if (data != null) {
                                // The response is cached even when the user has switched days,
                                // under the key of the day it was requested for.
                                PrefUti
                                    .setSharedString(
                                        key.hashCode().toString(),
                                        data.toString(), fragRef.get()!!.context!!
                                    )
                                // Only show the response if the selected day hasn't changed meanwhile
                                if(urlString() == url) {
                                    // Callbacks may arrive off the main thread. updateData changes
                                    // the adapter's data, so it runs on the UI thread.
                                    fragRef.get()?.activity?.runOnUiThread {
                                        updateData(data, fragRef)
                                    }
                                }
                            }
                        }
                    }catch (e : Exception){
                        // A missing key, a bad item or a failing fromJson lands here. The list is
                        // redrawn with whatever ITEMS currently holds.
                        fragRef.get()?.activity?.runOnUiThread {
                            fragRef.get()?.updateAndReload()
                        }
                    }
                    // Runs after both the success path and the caught error, so the dialog is
                    // dismissed in either case.
                    fragRef.get()?.activity?.runOnUiThread {
                        progressDialog?.dismiss()
                    }
                }

                // On failure the list is left as it is, which may be cached data or an empty list.
                override fun onFailure(error : String) {
                    fragRef.get()?.activity?.runOnUiThread {
                        progressDialog?.dismiss()
                    }
                }
            })
    }

    /**
     * Expects a "broadcast" array. Each element is converted back to a string and parsed by
     * ProgramSchedule.fromJson, and a null result throws. The weak reference is used only for the
     * final redraw.
     */
    internal fun updateData(src : JSONObject, fragRef: WeakReference<ProgramScheduleItemFragment>) {
        val dataArr = src.getJSONArray("broadcast")
        ProgramScheduleContent.ITEMS.clear()

        for (i in 0..dataArr.length() - 1) {
            ProgramScheduleContent.ITEMS.add(
                ProgramScheduleContent.ProgramSchedule.fromJson(
                    dataArr.get(i).toString())!!)
        }
        fragRef.get()?.updateAndReload()
    }

    /**
     * Throws if called before onCreateView has created the adapter.
     */
    internal fun updateAndReload() {
        adapter!!.notifyDataSetChanged()
    }

    override fun updateBasicUI() {
        super.updateBasicUI()
        updateTitle(R.string.programs_schedule)
        val backBtn = rootView.findViewById<ImageButton>(R.id.back_image_view)
        backBtn?.setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View) {
                pop()
            }

        })
        // Redraws the list from the current contents of ITEMS.
        updateAndReload()
    }

    /**
     * Callback for interactions with the items of the schedule list.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: ProgramScheduleContent.ProgramSchedule?)
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(): ProgramScheduleItemFragment {
            val fragment = ProgramScheduleItemFragment()
            val args = Bundle()
            args.putInt(ARG_COLUMN_COUNT, 1)
            fragment.arguments = args
            return fragment
        }
    }

    fun addDayViews() {
        val container = rootView.findViewById<LinearLayout>(R.id.days_container)
        // For example, tapping the third view calls selectDay(2), which styles index 2 and
        // requests Monday.
        for (i in 0..content.size - 1) {
            val view = LayoutInflater.from(context!!).inflate(R.layout.day_item_layout, container, false)
            view.findViewById<DefaultTextView>(R.id.title).setText(content[i].toInt())

            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    selectDay(i)
                }
            })
            container.addView(view)
        }
        // Called after every day view is added, so the highlight loop finds child 0 and the first
        // fetch is for Saturday.
        selectDay(0)
    }

    fun selectDay(selected: Int) {
        val container = rootView.findViewById<LinearLayout>(R.id.days_container)
        // Highlights only the child whose index matches and resets all the others. This runs even
        // when the day is unchanged, so tapping the current day just restyles the strip.
        for ((index, v) in container.children.withIndex()) {
            if(selected == index) {
                v.findViewById<CircleImageView>(R.id.day_background).visibility = View.VISIBLE
                v.findViewById<DefaultTextView>(R.id.title).setTextColor(
                    ContextCompat.getColor(
                        context!!, R.color.white
                    )
                )
            } else {
                v.findViewById<CircleImageView>(R.id.day_background).visibility = View.GONE
                v.findViewById<DefaultTextView>(R.id.title).setTextColor(
                    ContextCompat.getColor(
                        context!!, R.color.black
                    )
                )
            }
        }
        // Tapping the day already shown does not fetch again.
        if(selected != selectedDay) {
            selectedDay = selected
            fetchContent()
        }
    }

    /**
     * Returns the view inflated in onCreateView; that must run before this is called.
     */
    override fun rootView(): ViewGroup {
        super.rootView()
        return rootView
    }
}
