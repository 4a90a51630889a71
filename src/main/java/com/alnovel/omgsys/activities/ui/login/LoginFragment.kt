/*
 * Login screen fragment that inflates its layout into the view model's root view and wires the
 * remember-me toggle, the back button and the create-account links. When the login button is
 * pressed, it validates the email and password and posts them as JSON to the login URL behind a
 * progress dialog that the user cannot cancel. A successful reply stores the login info, the login
 * flag and the token in preferences, then restarts SplashActivity. Any other outcome shows a
 * toast. The callbacks reach the fragment only through a weak reference and hop to the UI thread,
 * so UI work is skipped once the fragment has been collected.
 */
package com.alnovel.omgsys.activities.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.alnovel.omgsys.R
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.ui.activities.SplashActivity
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.util.PrefUti
import com.alnovel.omgsys.widgets.DefaultEditText
import com.alnovel.omgsys.widgets.DefaultTextView
import com.alnovel.omgsys.widgets.PButton
import com.alnovel.omgsys.widgets.ViewDialog
import com.renbelor.activities.ui.createaccount.CreateNewAccountFragment

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

class LoginFragment : BaseFragment()  {
    /**
     * Starts as true but is replaced by the stored preference in onCreateView before the tick is
     * first drawn.
     */
    private var rememberMe = true
    private lateinit var viewModel: LoginViewModel
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // This must come first, because updateBasicUI, addClickListeners and rootView() all read
        // viewModel.rootView, and the lateinit property throws if it is read before assignment.
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        viewModel.rootView = inflater.inflate(R.layout.login_fragment, container, false) as ViewGroup
        updateBasicUI()
        // The preference is read before updateRememberMeLayout so that the tick shows the stored
        // choice rather than the default true.
        rememberMe = PrefUti.isRememberMe(context!!)

        addClickListeners()
        updateRememberMeLayout()

        return viewModel.rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Sets the title, hides the notification icon, and routes the Google and Facebook backgrounds
     * to googleClicked and facebookPressed.
     */
    override fun updateBasicUI() {
        super.updateBasicUI()
        updateTitle(R.string.login)
        val rootView = viewModel.rootView
        val view = rootView.findViewById<ImageView>(R.id.notification_icon)
        view.visibility = View.GONE
        rootView.findViewById<ConstraintLayout>(R.id.google_background)
            .setOnClickListener { googleClicked() }
        rootView.findViewById<ConstraintLayout>(R.id.facebook_background)
            .setOnClickListener { facebookPressed() }
    }

    /**
     * The base result is ignored; the fragment always reports the view model's inflated root.
     */
    override fun rootView(): ViewGroup? {
        super.rootView()
        return viewModel.rootView
    }

    /**
     * Both dont_label and the surrounding dont_have_contaienr open CreateNewAccountFragment in
     * fragment_layout, so a tap on either target starts account creation.
     */
    private fun addClickListeners() {
        val rootView = viewModel.rootView
        rootView.findViewById<DefaultTextView>(R.id.dont_label).setOnClickListener {
            moveToFragment(CreateNewAccountFragment.newInstance(), R.id.fragment_layout)
        }
        rootView.findViewById<ImageView>(R.id.check_background_imageview)
            .setOnClickListener {

                // The flag, the tick and the stored preference change together.
                rememberMe = !rememberMe
                PrefUti.setRememberMe(context!!, rememberMe)
                updateRememberMeLayout()
            }
        rootView.findViewById<PButton>(R.id.login_button).setOnClickListener {
            loginPressed()
        }
        val backButton = rootView.findViewById<ImageButton>(R.id.back_image_view)
        // Back closes the hosting activity instead of popping a fragment.
        backButton?.setOnClickListener { activity?.finish() }


        val headerTitle = rootView.findViewById<DefaultTextView>(R.id.header_title_text_view)
        headerTitle?.setText(R.string.login)

        // Forgot password has no action yet
        rootView.findViewById<DefaultTextView>(R.id.forgot_password_text_view)
            .setOnClickListener {
            }
        val dontHaveContainer =
            rootView.findViewById<ConstraintLayout>(R.id.dont_have_contaienr)
        dontHaveContainer?.setOnClickListener {
            moveToFragment( CreateNewAccountFragment.newInstance(), R.id.fragment_layout)
        }
        rootView.findViewById<ImageButton>(R.id.back_image_view).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.login_back_mirrored))
        rootView.findViewById<DefaultTextView>(R.id.header_title_text_view).setTextColor(
            ContextCompat.getColor(context!!, R.color.white))
    }

    private fun updateRememberMeLayout() {
        // GONE rather than INVISIBLE, so the tick takes no space when remember-me is off.
        viewModel.rootView?.findViewById<ImageView>(R.id.tick_imageView)!!.apply {
            visibility = if (rememberMe) View.VISIBLE else View.GONE
        }
    }

    private fun loginPressed() {
        var userEmail = ""
        var password = ""
        val rootView = viewModel.rootView
        password = if (rootView.findViewById<DefaultEditText>(R.id.password_label).text == null) ""
        else rootView.findViewById<DefaultEditText>(R.id.password_label).text.toString()

        // When the text is null, userEmail keeps its empty start value and fails the email check
        // below.
        if (rootView.findViewById<DefaultEditText>(R.id.email_edit_text).text != null) userEmail =
            rootView.findViewById<DefaultEditText>(R.id.email_edit_text).text.toString()
        // The asynchronous handlers below hold the fragment only through this reference, so a
        // pending request does not keep it alive.
        val weakReference = WeakReference(this)
        if (!AppUtil.isValidEmail(userEmail)) {
            AppUtil.displayToast(weakReference.get()?.context, R.string.invalid_email)
        } else if (isEmpty(password)) {
            AppUtil.displayToast(
                weakReference.get()?.context,
                R.string.require_password
            )
        } else {
            val request = ServiceRequest()
            val requestObject = JSONObject()
            try {
                requestObject.put("email", userEmail)
                requestObject.put("password", password)
            } catch (e: Exception) {
            }
            // The dialog cannot be cancelled by the user, so it stays up until one of the callback
            // paths below dismisses it.
            progressDialog = ViewDialog(activity!!)
            progressDialog?.setCancelable(false)
            progressDialog?.show()
            request.post(
                ServerUrls.login_Url, weakReference.get()?.context!!,
                requestObject, object : ServiceRequest.ServiceResponseHandler {
                    // The dialog is dismissed before the reply is inspected, so it closes whether
                    // the server reports success or an error.
                    override fun onSuccess(jsonObject: JSONObject) {
                        progressDialog?.dismiss()
                        try {
                            if (ServiceRequest.isSuccess(jsonObject)) {
                                if (weakReference.get() != null) {
                                    weakReference.get()?.activity?.runOnUiThread(Runnable {
                                        try {

                                            // The login info and the flag are written before the
                                            // token is extracted. If the reply has no data.token,
                                            // getJSONObject or getString throws after these two
                                            // writes, and the catch below only prints the trace,
                                            // so no navigation happens.
                                            PrefUti.setLoginInfo(weakReference.get()?.context!!,jsonObject)
                                            PrefUti.setLogin(weakReference.get()?.context!!,true)
                                            PrefUti.setSharedString(PrefUti.token,jsonObject.getJSONObject("data").getString("token"),weakReference.get()?.context!!)

                                            // The extra marks the splash screen as opened from
                                            // inside the app after login.
                                            val intent = Intent(weakReference.get()?.context!!, SplashActivity::class.java)
                                            intent.putExtra(SplashActivity.isFromInternal, true)

                                            // set flag to clear Activity stack
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            // addFlags is needed here, because the assignment
                                            // above replaced all flags, so NEW_TASK must be added
                                            // afterwards rather than assigned.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                                            weakReference.get()?.startActivity(intent)

                                            // Finishing the hosting activity keeps the login
                                            // screen from staying behind the restarted splash.
                                            weakReference.get()?.activity?.finish()

                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    })
                                }
                            } else {
                                // A non-success reply shows the server's errorDescription text. If
                                // that key is missing, the JSONException is caught and no toast
                                // appears.
                                if (weakReference.get() != null) weakReference.get()?.activity
                                    ?.runOnUiThread(
                                        Runnable {
                                            try {
                                                AppUtil.displayToast(
                                                    weakReference.get()?.context!!,
                                                    jsonObject.getString("errorDescription")
                                                )
                                            } catch (e: JSONException) {
                                                e.printStackTrace()
                                            }
                                        })
                            }
                        } catch (e: Exception) {
                            // The catch is reached when isSuccess or the scheduling above throws,
                            // and it falls back to the generic connection_error toast.
                            progressDialog?.dismiss()
                            if (weakReference.get() != null) weakReference.get()
                                ?.activity?.runOnUiThread(
                                    Runnable {
                                        try {
                                            AppUtil.displayToast(
                                                weakReference.get()?.activity,
                                                R.string.connection_error
                                            )
                                        } catch (e1: Exception) {
                                            e1.printStackTrace()
                                        }
                                    })
                        }
                    }

                    // The error text is not shown; the user always sees the same connection_error
                    // message.
                    override fun onFailure(error: String) {
                        progressDialog?.dismiss()
                        if (weakReference.get() != null) weakReference.get()?.activity?.runOnUiThread(
                            Runnable {
                                try {
                                    AppUtil.displayToast(
                                        weakReference.get()?.activity,
                                        R.string.connection_error
                                    )
                                } catch (e1: Exception) {
                                    e1.printStackTrace()
                                }
                            })
                    }
                })
        }
    }


    companion object {
        fun newInstance(): LoginFragment {
            return  LoginFragment()
        }
    }

}
