/*
 * A prayer-counter screen that shows a stored count and keeps it in step with a remote service. On
 * creation it inflates its layout into the view model's rootView and fills it from shared
 * preferences. Signed-in users can then change the count through PUT requests to update or reset
 * endpoints, and it re-fetches the count with a GET each time the fragment is shown again. Every
 * server callback reaches the fragment through a WeakReference and does its view work inside
 * activity.runOnUiThread. viewModel must be assigned in onCreateView before rootView() or
 * updateBasicUI is used.
 */
package com.alnovel.omgsys.ui.electrnoicresary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.lifecycle.ViewModelProviders
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.manager.DataManager
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.util.PrefUti
import com.alnovel.omgsys.widgets.DefaultTextView
import com.alnovel.omgsys.widgets.PButton
import com.alnovel.omgsys.widgets.ViewDialog
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class ElectronicRosaryFragment : BaseFragment() {

    companion object {
        /**
         * Returns a fresh fragment with no arguments bundle.
         */
        fun newInstance() = ElectronicRosaryFragment()
    }

    /**
     * Assigned only in onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException, which rootView() would do if called before
     * onCreateView.
     */
    private lateinit var viewModel: ElectronicRosaryViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view model is scoped to this fragment, and the inflated layout is kept in its
        // rootView field.
        viewModel = ViewModelProviders.of(this).get(ElectronicRosaryViewModel::class.java)

        // attachToRoot is false so the container adds the view itself; the cast matches
        // rootView()'s ViewGroup return type.
        viewModel.rootView = inflater.inflate(
            R.layout.electronic_rosary_fragment,
            container,
            false
        ) as ViewGroup

        // Must follow the rootView assignment, otherwise updateBasicUI finds rootView() null and
        // returns at once.
        updateBasicUI()

        return viewModel.rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    override fun onResume() {
        super.onResume()

    }

    private fun isLogin(): Boolean {
        // A non-null stored user counts as signed in; the context!! throws if the fragment is
        // detached.
        val user = DataManager.instance.user(this.context!!)

        return user != null
    }

    override fun rootView(): ViewGroup? {
        return viewModel.rootView
    }

    override fun updateBasicUI() {
        super.updateBasicUI()

        // Nothing below can bind listeners without an inflated layout, so a null root ends the
        // method early.
        val rootView = rootView() ?: return

        updateTitle(R.string.electronic_rosary)

        // The count is stored as a string with a default of "0", so a first run shows 0; a stored
        // "42" becomes 42L, while a non-numeric value would make toLong throw
        // NumberFormatException.
        val sebhaCount = PrefUti.getSharedString(PrefUti.prayCounter, "0", this.context!!)!!.toLong()

        rootView()?.findViewById<PButton>(R.id.counter)?.let {
            it.text = sebhaCount.toString()
        }

        //Center Image View Label
        rootView.findViewById<DefaultTextView>(R.id.center_image_view_label).setOnClickListener {

            // Tapping the label asks the server to update the count; guests only get a sign-in
            // toast.
            if (isLogin()) {
                updateContent()
            } else {

                AppUtil.displayToast(this.activity!!, R.string.must_sign_in)
            }

        }

        //Center Image View
        rootView.findViewById<CircleImageView>(R.id.center_image_view).post {

            // post defers this until after layout so height is measured; width is then set to the
            // height, e.g. a 300px-high image becomes 300x300.
            rootView()!!.findViewById<CircleImageView>(R.id.center_image_view).let { view ->

                val params = view.layoutParams

                params.width =
                    viewModel.rootView!!.findViewById<CircleImageView>(R.id.center_image_view).height

                viewModel.rootView!!.findViewById<CircleImageView>(R.id.center_image_view).layoutParams =
                    params
            }

        }

        //Repeat Button
        rootView.findViewById<ImageButton>(R.id.repeat_button).setOnClickListener {

            // The displayed text is parsed as Int and incremented, e.g. "7" becomes "8", before
            // the reset request is sent; text that is not an integer makes toInt throw.
            if (isLogin()) {

                rootView()?.findViewById<PButton>(R.id.counter)?.let {

                    it.text =
                        (rootView()?.findViewById<PButton>(R.id.counter)?.text?.toString()?.toInt()?.plus(1)).toString()

                }

                // The reset response's sebha value replaces the locally incremented text through
                // updateText.
                resetContent()
            } else {

                AppUtil.displayToast(this.activity!!, R.string.must_sign_in)
            }

        }

        //Menu Image View
        rootView.findViewById<ImageView>(R.id.menu_image_view).setOnClickListener {
            // The menu opens only when the host is MainActivity and its slidingRootNav is
            // non-null.
            if (activity != null && activity is MainActivity) {
                val mainActivity = activity as MainActivity

                mainActivity.slidingRootNav?.openMenu()
            }
        }

        //User Image View
        rootView.findViewById<CircleImageView>(R.id.user_image_view).let {
            // The user avatar is always hidden on this screen.
            it.visibility = View.GONE
        }

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Runs when a show/hide transaction reveals the fragment again, re-squaring the centre
        // image and refreshing the count for signed-in users.
        if (!hidden) {

            //Center Image View
            rootView()?.findViewById<CircleImageView>(R.id.center_image_view)?.post {

                rootView()!!.findViewById<CircleImageView>(R.id.center_image_view).let { view ->

                    val params = view.layoutParams

                    params.width =
                        viewModel.rootView!!.findViewById<CircleImageView>(R.id.center_image_view).height

                    viewModel.rootView!!.findViewById<CircleImageView>(R.id.center_image_view).layoutParams =
                        params
                }

            }

            //fetch content
            if (isLogin()) {
                fetchContent()
            }
        }
    }

    private fun fetchContent() {

        // Callbacks reach the fragment only through reference.get() and skip their UI work once it
        // returns null.
        val reference = WeakReference(this)

        // The dialog is non-cancelable and only onSuccess dismisses it.
        progressDialog = ViewDialog(this.activity!!)
        progressDialog?.setCancelable(false)

        val request = ServiceRequest()
        // GET with a null third argument; the response is expected to carry data.sebha.
        request.get(
            "https://rosary-service.example/api/sebha/show",
            reference.get()?.context!!,
            null,
            object : ServiceRequest.ServiceResponseHandler {
                override fun onSuccess(jsonObject: JSONObject) {
                    if (reference.get() != null) {
                        reference.get()?.activity?.runOnUiThread {
                            progressDialog?.dismiss()
                        }
                    }

                    try {
                        // isSuccess gates parsing; getJSONObject throws JSONException if data is
                        // missing, which the empty catch swallows.
                        if (ServiceRequest.isSuccess(jsonObject)) {
                            val jsonThisObject =
                                jsonObject.getJSONObject("data")
                            if (jsonThisObject != null && reference.get() != null && reference.get()!!.activity != null) {

                                reference.get()!!.activity!!.runOnUiThread {

                                    //Update UI
                                    reference.get()?.viewModel?.rootView?.findViewById<PButton>(R.id.counter)
                                        ?.let {
                                            // Only the counter text changes here; unlike
                                            // updateText, the fetched value is not written to
                                            // preferences.
                                            it.text = jsonThisObject.get("sebha").toString()
                                        }

                                }
                            }
                        }
                    } catch (e: Exception) {
                    }

                }

                // Network failures of the fetch are ignored, leaving the previous count on screen.
                override fun onFailure(error: String) {

                }

            })

    }

    /**
     * Sends a PUT to the update endpoint and takes the server's returned count as the new value.
     */
    private fun updateContent() {

        val reference = WeakReference(this)

        progressDialog = ViewDialog(this.activity!!)
        progressDialog?.setCancelable(false)

        val request = ServiceRequest()
        request.put(
            "https://rosary-service.example/api/sebha/update",
            reference.get()?.context!!,
            null,
            object : ServiceRequest.ServiceResponseHandler {
                override fun onSuccess(jsonObject: JSONObject) {
                    if (reference.get() != null) {
                        reference.get()?.activity?.runOnUiThread {
                            progressDialog?.dismiss()
                        }
                    }

                    try {
                        if (ServiceRequest.isSuccess(jsonObject)) {
                            val jsonThisObject =
                                jsonObject.getJSONObject("data")
                            if (jsonThisObject != null && reference.get() != null && reference.get()!!.activity != null) {

                                reference.get()!!.activity!!.runOnUiThread {

                                    //Update UI
                                    reference.get()?.updateText(jsonThisObject.get("sebha").toString())

                                }
                            }
                        }
                    } catch (e: Exception) {
                        // On a parse error the server's errorDescription is shown as a toast; if
                        // that key is absent too, getString throws and the JSONException is only
                        // printed.
                        if (reference.get() == null) {
                            return
                        }

                        reference.get()?.activity?.runOnUiThread {
                            try {
                                AppUtil.displayToast(
                                    reference.get()?.context!!,
                                    jsonObject.getString("errorDescription")
                                )
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                }

                // Connection failures show a generic error toast if the fragment is still
                // reachable.
                override fun onFailure(error: String) {

                    if (reference.get() == null) {
                        return
                    }

                    reference.get()?.activity?.runOnUiThread {
                        try {
                            AppUtil.displayToast(reference.get()?.activity, R.string.connection_error)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                }

            })

    }

    /**
     * Sends a PUT to the reset endpoint; its returned sebha value overwrites both the counter and
     * the stored preference.
     */
    private fun resetContent() {

        val reference = WeakReference(this)

        progressDialog = ViewDialog(this.activity!!)
        progressDialog?.setCancelable(false)

        val request = ServiceRequest()
        request.put(
            "https://rosary-service.example/api/sebha/reset",
            reference.get()?.context!!,
            null,
            object : ServiceRequest.ServiceResponseHandler {
                override fun onSuccess(jsonObject: JSONObject) {
                    if (reference.get() != null) {
                        reference.get()?.activity?.runOnUiThread {
                            progressDialog?.dismiss()
                        }
                    }

                    try {
                        if (ServiceRequest.isSuccess(jsonObject)) {
                            val jsonThisObject =
                                jsonObject.getJSONObject("data")
                            if (jsonThisObject != null && reference.get() != null && reference.get()!!.activity != null) {

                                reference.get()!!.activity!!.runOnUiThread {

                                    //Update UI
                                    reference.get()?.updateText(jsonThisObject.get("sebha").toString())

                                }
                            }
                        }
                    } catch (e: Exception) {
                    }

                }

                // Failures of the reset request are ignored, so the locally incremented text stays
                // shown.
                override fun onFailure(error: String) {

                }

            })

    }

    /**
     * Public so callbacks can call it through the WeakReference; it writes the text to the counter
     * view and persists it under prayCounter, where updateBasicUI later reads it with toLong.
     */
    fun updateText(text: String) {

        viewModel.rootView?.findViewById<PButton>(R.id.counter)?.let {
            it.text = text
        }

        // context!! throws if the fragment is detached when a late response arrives.
        PrefUti.setSharedString(PrefUti.prayCounter, text, this.context!!)

    }

}
