/*
 * Shows a form for the current password and a new password typed twice, checks them locally, then
 * posts all three fields to the change-password endpoint. The view model holds the inflated root
 * view, so onCreateView must set it before updateBasicUI, signPressed or rootView read it. A
 * non-cancelable progress dialog covers the request, and each callback dismisses it. Results
 * appear as toasts on the UI thread, and pop() runs after a success.
 */
package com.alnovel.omgsys.ui.changepassword

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.lifecycle.ViewModelProviders
import com.alnovel.omgsys.R
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.widgets.DefaultEditText
import com.alnovel.omgsys.widgets.PButton
import com.alnovel.omgsys.widgets.ViewDialog
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class ChangePasswordFragment : BaseFragment() {

    companion object {
        fun newInstance() = ChangePasswordFragment()
    }

    private lateinit var viewModel: ChangePasswordViewModel

    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view model is scoped to this fragment, and its rootView is filled in before
        // updateBasicUI reads it.
        viewModel = ViewModelProviders.of(this).get(ChangePasswordViewModel::class.java)
        viewModel.rootView = inflater.inflate(R.layout.change_password_fragment, container, false) as ViewGroup

        this.updateBasicUI()
        return viewModel.rootView
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }



    override fun updateBasicUI() {
        super.updateBasicUI()
        val rootview = viewModel.rootView
        updateTitle(R.string.changing_password)
        rootview.findViewById<ImageButton>(R.id.back_image_view).setOnClickListener {

            pop()

        }
        // The register button starts the password change through registerPressed, which only
        // forwards to signPressed.
        rootview.findViewById<PButton>(R.id.register_button).setOnClickListener {

            registerPressed()

        }

    }


    private fun registerPressed(){

        signPressed()

    }
    private fun signPressed(){

        val rootview = viewModel.rootView

        val passwordLabel = rootview.findViewById<DefaultEditText>(R.id.password_label)
        val newPasswordLabel = rootview.findViewById<DefaultEditText>(R.id.confirm_password_label)
        val confirmNewPasswordLabel = rootview.findViewById<DefaultEditText>(R.id.confirm_new_password_label)

        // Null text becomes an empty string, so the checks below always compare strings.
        val password = if (passwordLabel.text != null) passwordLabel.text.toString() else ""
        val newPassword = if (newPasswordLabel.text != null) newPasswordLabel.text.toString() else ""
        val confirmNewPassword = if (confirmNewPasswordLabel.text != null) confirmNewPasswordLabel.text.toString() else ""


        // The callbacks read context and activity through this reference, and the safe calls skip
        // their work when get() returns null.
        val fragment = WeakReference(this)


        // The checks run in order, and the first one that fails shows a toast and returns before
        // any dialog or request is made.
        if (isEmpty(password)){

            AppUtil.displayToast(fragment?.get()?.context, R.string.require_password)

            return
        }

        // For example, a new password "abc" with a confirmation of "abd" fails the equality test
        // and shows the mismatch toast.
        if (isEmpty(confirmNewPassword) || newPassword != confirmNewPassword){

            AppUtil.displayToast(fragment?.get()?.context, R.string.password_mismatch)

            return
        }


        var request = ServiceRequest()

        val params = JSONObject()

        try{
            params?.put("current_password", password)
            params?.put("new_password", newPassword)
            params?.put("new_confirm_password", confirmNewPassword)

        } catch (e: Exception){

        }

        // The dialog can't be dismissed by the user, so it stays up until onSuccess or onFailure
        // dismisses it; activity!! throws if the fragment is detached.
        progressDialog = ViewDialog(activity!!)
        progressDialog?.setCancelable(false)
        progressDialog?.show()

        // context!! throws if the weak reference has already been cleared.
        request.post(ServerUrls.changePassword, fragment?.get()?.context!!, params, object : ServiceRequest.ServiceResponseHandler {
            override fun onSuccess(jsonObject: JSONObject) {

                progressDialog?.dismiss()

                try{

                    // The server's verdict picks the field to show: "data" on success,
                    // "errorDescription" otherwise.
                    if (ServiceRequest.isSuccess(jsonObject)){

                        // The toast and pop() are posted to the activity's UI thread, and they are
                        // skipped if the activity is null.
                        fragment?.get()?.activity?.runOnUiThread {
                            try{

                                AppUtil.displayToast(fragment?.get()?.context, jsonObject.getString("data"))

                                pop()

                            } catch (e: Exception){e.printStackTrace()}

                        }

                    } else {

                        fragment?.get()?.activity?.runOnUiThread {
                            try{

                                AppUtil.displayToast(fragment?.get()?.context!!, jsonObject.getString("errorDescription"))
                            } catch (e: JSONException){e.printStackTrace()}
                        }

                    }
                } catch (e: Exception){
                    // Any exception thrown while reading the response is reported to the user as a
                    // connection error.
                    progressDialog?.dismiss()
                    fragment?.get()?.activity?.runOnUiThread {

                        try {

                            AppUtil.displayToast(fragment?.get()?.activity, R.string.connection_error)

                        } catch (ex: Exception){ex.printStackTrace()}

                    }
                }
            }

            // The error string passed in is not shown; the user sees only the generic
            // connection-error message.
            override fun onFailure(error: String) {
                progressDialog?.dismiss()
                fragment?.get()?.activity?.runOnUiThread {

                    try {

                        AppUtil.displayToast(fragment?.get()?.activity, R.string.connection_error)

                    } catch (ex: Exception){ex.printStackTrace()}

                }
            }
        })

    }

    /**
     * Hands BaseFragment the root view kept in the view model, which is only valid after
     * onCreateView.
     */
    override fun rootView(): ViewGroup {
        super.rootView()
        return viewModel.rootView
    }

}
