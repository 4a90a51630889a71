/*
 * Shows the signed-in user's name read-only above a comment box, and posts the typed comment with
 * programId to the discussions endpoint. onCreateView gets the view model, inflates the layout
 * into it and then wires the buttons in updateBasicUI. rootView() reads the view back from the
 * view model, so the view must be stored there first. On submit, a non-cancelable progress dialog
 * stays up until the server answers. On success the server's message is shown, and one second
 * later successInterface is notified and the fragment pops. Callbacks reach the fragment only
 * through a WeakReference and run their UI work with runOnUiThread.
 */
package com.alnovel.omgsys.ui.addcomment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProviders
import com.alnovel.omgsys.R
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.manager.DataManager
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.widgets.DefaultEditText
import com.alnovel.omgsys.widgets.PButton
import com.alnovel.omgsys.widgets.ViewDialog
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class AddCommentFragment : BaseFragment() {

    /**
     * Set by newInstance and called only after the server reports success.
     */
    var successInterface: CommentInterface? = null
    /**
     * Sent as "program_id" and not set by newInstance, so the caller assigns it before the user
     * submits.
     */
    var programId: String? = null

    /**
     * Assigned in onCreateView, so calling rootView() before then throws.
     */
    private lateinit var viewModel: AddCommentViewModel

    companion object {
        fun newInstance(successInterface: CommentInterface): AddCommentFragment {
            val addCommentFragment = AddCommentFragment()
            addCommentFragment.successInterface = successInterface

            return addCommentFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        super.onCreateView(inflater, container, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(AddCommentViewModel::class.java)
        // Stored on the view model because rootView() reads it from there, and updateBasicUI on
        // the next line depends on it.
        viewModel.rootView = inflater.inflate(R.layout.add_comment_fragment, container, false) as ViewGroup
        updateBasicUI()
        return viewModel.rootView
    }

    override fun updateBasicUI() {
        super.updateBasicUI()
        rootView()?.apply {
            findViewById<DefaultEditText>(R.id.username_text_view).setText(
                DataManager.instance.user(this@AddCommentFragment.context!!)?.name + ""
            )

            val txtUserName = findViewById<DefaultEditText>(R.id.username_text_view)
            // Disabled so the only thing the user types is the comment itself.
            txtUserName.isEnabled = false

            // Cancel and the cross icon both leave without sending anything.
            findViewById<PButton>(R.id.cancel_button).setOnClickListener {
                pop()
            }
            findViewById<PButton>(R.id.add_button).setOnClickListener {
                this@AddCommentFragment.signPressed()
            }
            findViewById<ImageView>(R.id.cross).setOnClickListener {
                pop()
            }
        }
    }

    override fun rootView(): ViewGroup? {
        return viewModel.rootView
    }

    /**
     * Validates the comment, builds the JSON body, shows the progress dialog and posts. Every
     * server outcome ends in a toast.
     */
    private fun signPressed() {
        val txtComment =
            rootView()!!.findViewById<DefaultEditText>(R.id.comment_text_view)
        val comment = txtComment.text.toString()

        val reference: WeakReference<AddCommentFragment> =
            WeakReference(this@AddCommentFragment)

        // An empty comment shows a prompt toast and returns before any request or dialog is
        // created.
        val isCommentValid = !isEmpty(comment)

        if (!isCommentValid) {
            AppUtil.displayToast(reference.get()?.context, R.string.please_comment)
            return
        }
        val serviceRequest = ServiceRequest()

        // The request body has two keys, "body" and "program_id".
        val jsonObject = JSONObject()
        try {
            jsonObject.put("body", comment)
            jsonObject.put("program_id", programId)
        } catch (e: Exception) {
        }
        // Kept in the inherited progressDialog field so the response callbacks can dismiss it
        // later.
        progressDialog = ViewDialog(activity!!)
        if (progressDialog != null) progressDialog!!.setCancelable(false)
        if (progressDialog != null) progressDialog!!.show()
        serviceRequest.post(
            "https://backend.example/api/discussions",
            reference.get()?.context!!,
            jsonObject,
            object : ServiceRequest.ServiceResponseHandler {
                override fun onSuccess(jsonObject: JSONObject) {
                    // Dismissed before the response is parsed, so the dialog closes whether the
                    // outcome is success or error.
                    if (progressDialog != null) progressDialog!!.dismiss()
                    try {
                        when {
                            // ServiceRequest.isSuccess picks the branch. Any other response is
                            // treated as a server-side error.
                            ServiceRequest.isSuccess(jsonObject) -> {
                                if (reference.get() != null) {
                                    reference.get()?.activity?.runOnUiThread(object : Runnable {
                                        override fun run() {

                                            try {
                                                // The text comes from data.message. If that key is
                                                // missing, a JSONException is caught below and
                                                // neither the callback nor pop runs.
                                                AppUtil.displayToast(
                                                    reference.get()?.context!!,
                                                    jsonObject.getJSONObject("data")
                                                        .getString("message")
                                                )
                                                // Created inside runOnUiThread, so it posts to the
                                                // main looper. The 1000 ms delay leaves the toast
                                                // visible before the caller is notified and the
                                                // fragment pops.
                                                Handler().postDelayed({
                                                    reference.get()?.successInterface?.commentAddSuccessfully()
                                                    pop()
                                                }, 1000)

                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }

                                        }
                                    })
                                }

                            }

                            else -> if (reference.get() != null) {
                                // The error text comes from the top-level "errorDescription"
                                // field.
                                reference.get()?.activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        try {
                                            AppUtil.displayToast(
                                                reference.get()?.context!!,
                                                jsonObject.getString("errorDescription")
                                            )
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }

                                    }
                                })
                            }
                        }
                    } catch (ex: Exception) {
                        // Reached when something in the branches above throws outside their own
                        // runnables. It shows the generic connection-error toast.
                        if (progressDialog != null) progressDialog!!.dismiss()
                        if (reference.get() != null) {
                            reference.get()?.activity?.runOnUiThread(object : Runnable {
                                override fun run() {
                                    try {
                                        AppUtil.displayToast(
                                            reference.get()?.activity,
                                            R.string.connection_error
                                        )
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                }
                            })
                        }
                    }
                }

                // The error string is not shown. The user sees the same generic connection-error
                // toast as in the exception path.
                override fun onFailure(error: String) {
                    if (progressDialog != null) progressDialog!!.dismiss()
                    if (reference.get() != null) {
                        reference.get()?.activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                try {
                                    AppUtil.displayToast(
                                        reference.get()?.activity,
                                        R.string.connection_error
                                    )
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        })
                    }
                }
            })
    }

    /**
     * The screen that opens this fragment implements this to react once a comment has been saved.
     */
    interface CommentInterface {
        fun commentAddSuccessfully()
    }

}
