/*
 * Provides shared behaviour for the app's fragments: it applies the locale when a view is created,
 * handles the back key for an embedded web view, navigates on the activity's fragment manager, and
 * sets header titles. It also handles social sign-in, and changes the language or logs out by
 * restarting at the splash activity. Subclasses override rootView() to expose their layout root,
 * and most UI helpers do nothing while it returns null. Google and Facebook sign-in results both
 * arrive in onActivityResult and both end in signupPressed, which posts the profile to the social
 * login URL and stores the returned session. Language change and logout clear shared static item
 * collections before the restart.
 */
package com.alnovel.omgsys.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.alnovel.omgsys.R
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.manager.DataManager
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.ui.activities.LoginActivity
import com.alnovel.omgsys.ui.activities.SplashActivity
import com.alnovel.omgsys.ui.activities.ui.webcontent.WebContentFragment
import com.alnovel.omgsys.ui.channelprograms.dummy.ChannelProgramsContent
import com.alnovel.omgsys.ui.notifications.dummy.NotificationContent
import com.alnovel.omgsys.ui.programdetails.dummy.ProgramDetailContent
import com.alnovel.omgsys.ui.programschedule.dummy.ProgramScheduleContent
import com.alnovel.omgsys.ui.search.dummy.SearchContent
import com.alnovel.omgsys.ui.videos.dummy.VideoContent
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.util.PrefUti
import com.alnovel.omgsys.widgets.DefaultTextView
import com.alnovel.omgsys.widgets.VideoEnabledWebChromeClient
import com.alnovel.omgsys.widgets.VideoEnabledWebView
import com.alnovel.omgsys.widgets.ViewDialog
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.internal.ImageRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.zxing.integration.android.IntentIntegrator

import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

open class BaseFragment : Fragment() {
    /**
     * Request code sent with the Google sign-in intent. onActivityResult compares against it to
     * tell Google results apart from every other result.
     */
    internal val RC_SIGN_IN = 9001
    /**
     * Created anew by each facebookPressed call. onActivityResult forwards non-Google results to
     * it, and those results are dropped while it is still null.
     */
    private var callbackManager: CallbackManager? = null
    private var mAuth: FirebaseAuth? = null
    /**
     * Shown while signupPressed waits for the server. Callers can read it, but only this class and
     * subclasses can replace it.
     */
    var progressDialog: ViewDialog? = null
        protected set
    /**
     * Subclasses that show web content assign this. If it is non-null at onResume, the back-key
     * listener is installed.
     */
    protected var mWebView: VideoEnabledWebView? = null
    protected var webChromeClient: VideoEnabledWebChromeClient? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Applies DataManager's default locale to the context before any subclass builds its view,
        // so resources looked up afterwards follow that locale.
        DataManager.instance.updateLanguage(context!!, DataManager.instance.defaultLocale(context!!))
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The default null turns layout direction, key handling, the back button and header updates
     * into no-ops for fragments that do not override it.
     */
    protected open fun rootView(): ViewGroup? {
        return null
    }

    override fun onResume() {
        super.onResume()
        if (this.mWebView != null)
            mWebView?.onResume()

        // Layout direction is re-read on every resume, so a locale change to a right-to-left
        // language takes effect when the fragment returns.
        rootView()?.layoutDirection = AppUtil.layoutDirection(context!!)
        // The root must be focusable and hold focus, otherwise its OnKeyListener never receives
        // the back key.
        rootView()?.isFocusableInTouchMode = true
        rootView()?.requestFocus()

        if (mWebView != null) {
            rootView()?.setOnKeyListener { v, keyCode, event ->
                // The event is reported as handled only when the web view went back
                var handled = false
                if (keyCode == KeyEvent.KEYCODE_BACK && webChromeClient != null && mWebView != null) {
                    // The chrome client gets the first chance at the back press. If it consumes
                    // it, the web history is left alone and the event is still reported unhandled.
                    if (!webChromeClient!!.onBackPressed()) {
                        if (mWebView!!.canGoBack()) {
                            mWebView?.goBack()
                            handled = true
                        }
                    }
                }
                // Returning false lets the activity run its normal back handling, such as popping
                // the fragment back stack.
                handled
            }
        }


    }

    /**
     * Replaces the content of R.id.fragment_layout_main with slide animations and records a
     * back-stack entry named after the current class. commitAllowingStateLoss lets this run after
     * the activity has saved its state, but the transaction can then be lost on restore.
     */
    fun moveToFragment(fragment: Fragment, layoutId: Int) {
        activity!!.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
            .replace(R.id.fragment_layout_main, fragment)
            .addToBackStack(this.javaClass.name)
            .commitAllowingStateLoss()
    }

    /**
     * Does nothing when the fragment is detached; popBackStack only queues the pop.
     */
    fun pop() {
        if (activity != null) {
            val fragmentManager = activity!!.supportFragmentManager
            fragmentManager?.popBackStack()
        }
    }

    /**
     * Queues a pop of the top entry, then queues an inclusive pop by id for every entry. Because
     * pops run asynchronously, the count read below still includes the top entry. With 3 entries,
     * one pop is queued, then inclusive pops for entries 0, 1 and 2, and popping entry 0
     * inclusively empties the stack.
     */
    fun popToHome() {
        if (activity != null) {
            val fragmentManager = activity!!.supportFragmentManager
            fragmentManager?.popBackStack()
        }
        // The !! requires an attached activity; it throws when the fragment is detached.
        val backStackCount = activity?.supportFragmentManager?.backStackEntryCount!!
        for (i in 0 until backStackCount) {
            val backStackId = activity!!.supportFragmentManager.getBackStackEntryAt(i).id
            activity!!.supportFragmentManager.popBackStack(
                backStackId,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    protected open fun updateBasicUI() {
        rootView()?.findViewById<ImageButton>(R.id.back_image_view)?.setOnClickListener { pop() }
    }

    /**
     * Null clears the header text; otherwise the string resource is shown.
     */
    protected open fun updateTitle(resId: Int?) {
        if (resId == null) {
            rootView()?.findViewById<DefaultTextView>(R.id.header_title_text_view)?.text = ""
        } else {
            rootView()?.findViewById<DefaultTextView>(R.id.header_title_text_view)?.setText(resId)
        }
    }

    protected open fun updateTitleString(string: String?) {
        if (string == null) {
            rootView()?.findViewById<DefaultTextView>(R.id.header_title_text_view)?.text = ""
        } else {
            rootView()?.findViewById<DefaultTextView>(R.id.header_title_text_view)?.text = string
        }
    }

    /**
     * Starts LoginActivity on top of the current activity, which stays on the task.
     */
    protected fun openLoginActivity() {
        val i = Intent(context, LoginActivity::class.java)

        startActivity(i)
    }

    /**
     * Requests the email along with the default sign-in. Because the fragment starts the intent,
     * the result comes back to this fragment's onActivityResult with RC_SIGN_IN.
     */
    protected fun googleClicked() {

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        val mGoogleSignInClient = GoogleSignIn.getClient(activity!!, gso)

        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    protected fun facebookPressed() {

        // A fresh callback manager is registered on the shared LoginManager each time, and the
        // result is routed to it from onActivityResult.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    val request = GraphRequest.newMeRequest(
                        loginResult.accessToken
                    ) { `object`, response ->
                        Log.v("LoginActivity", response.toString())

                        try {
                            // The email is optional, and optString returns "" when it is absent. A
                            // missing name or id throws a JSONException, which is caught below,
                            // and then no signup happens.
                            val email = `object`.optString("email")
                            val name = `object`.getString("name")
                            val id = `object`.getString("id")
                            // Builds a 500 by 500 profile picture URI from the user id. It is sent
                            // as the avatar.
                            val fb_avatar = ImageRequest.getProfilePictureUri(
                                `object`.optString("id"),
                                500,
                                500
                            ).toString()
                            // Posted to the UI thread because signupPressed creates and shows a
                            // dialog.
                            activity!!.runOnUiThread { signupPressed(true, email, name, id, null, fb_avatar) }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    // Limits the Graph "me" response to the three fields read above.
                    val parameters = Bundle()
                    parameters.putString("fields", "id,name,email")
                    request.setParameters(parameters)
                    request.executeAsync()
                }

                // Cancel and error leave the fragment unchanged, and no message is shown.
                override fun onCancel() {

                }

                override fun onError(exception: FacebookException) {

                }
            })
        // The login result returns through onActivityResult to callbackManager, so the
        // registration above must come first.
        LoginManager.getInstance()
            .logInWithReadPermissions(this, Arrays.asList("public_profile", "email"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Barcode scan results are parsed here as well, but they are only logged.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents == null) {
                Log.d("MainActivity", "cancelled scan")
            } else {
                Log.d("MainActivity", "Scanned")

            }
        }
        if (requestCode == RC_SIGN_IN) {
            // Any request code other than RC_SIGN_IN goes to the Facebook callback manager
            // instead.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                // Google Sign In failed
                Log.w("", "Google sign in failed", e)
            }

        } else {
            if (callbackManager != null)
                callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        Log.d("", "firebaseAuthWithGoogle:" + acct!!.id!!)

        // The server signup starts from the Google profile right away, without waiting for the
        // Firebase sign-in below. It proceeds even if Firebase later fails. Google passes "" as
        // mobile, while Facebook passes null.
        activity!!.runOnUiThread {
            signupPressed(
                false, acct!!.email, acct.displayName, acct.id, "", acct.photoUrl?.toString()
            )
        }

        mAuth = FirebaseAuth.getInstance()
        // Exchanges the Google ID token for a Firebase credential. Success is only logged, and
        // failure shows a toast.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuth!!.signInWithCredential(credential)
            .addOnCompleteListener(activity!!, OnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Sign in success
                    Log.d("", "signInWithCredential:success")

                    mAuth!!.currentUser
                } else {
                    // If sign in fails, display a message to the user.
                    Log.w("", "signInWithCredential:failure", task.exception)
                    AppUtil.displayToast(activity!!, "Authentication Failed.")
                }
            })
    }

    /**
     * Builds the social login body and posts it behind a non-cancelable progress dialog. On a
     * successful response it stores login info, the login flag and the token, then restarts at the
     * splash activity. A failed response shows the server's errorDescription, while parse errors
     * and network failure show the connection error string. The mobile argument is not sent.
     */
    fun signupPressed(facebook: Boolean, email: String?, name: String?, providerId: String?, mobile: String?, avatar: String?) {
        val request = ServiceRequest()
        val params = JSONObject()
        try {
            // In org.json, put with a null value removes the key, so a missing email is simply
            // left out.
            params.put("email", email)
            if (name != null)
                params.put("name", name)
            if (providerId != null)
                params.put("provider_id", providerId)
            if (avatar != null)
                params.put("avatar", avatar)

            // The provider value depends only on the flag: true gives "facebook", and false gives
            // "google".
            params.put("provider", if (facebook) "facebook" else "google")
        } catch (ex: Exception) {

        }

        progressDialog = ViewDialog(activity!!)
        progressDialog?.setCancelable(false)
        progressDialog?.show()
        // Each callback reads the fragment through this reference and skips its UI work when get()
        // returns null.
        val reference = WeakReference<BaseFragment>(this)
        request.post(ServerUrls.login_Social_Url, reference.get()!!.context!!, params,
            object : ServiceRequest.ServiceResponseHandler {
                override fun onSuccess(jsonObject: JSONObject) {
                    // The dialog is dismissed before the response is checked, so every outcome
                    // closes it.
                    progressDialog?.dismiss()
                    try {
                        if (ServiceRequest.isSuccess(jsonObject)) {
                            if (reference?.get() != null) {
                                reference.get()!!.activity?.runOnUiThread(Runnable {
                                    try {
                                        PrefUti.setLoginInfo(reference.get()!!.context!!, jsonObject)
                                        PrefUti.setLogin(reference.get()!!.context!!, true)
                                        // A response without data.token throws here and lands in
                                        // the catch below. By then the login info and login flag
                                        // are already stored, and no restart happens.
                                        PrefUti.setSharedString(PrefUti.token,
                                            jsonObject.getJSONObject("data").getString("token"),
                                            reference.get()!!.context!!
                                        )

                                        val i = Intent(reference.get()!!.context!!, SplashActivity::class.java)
                                        i.putExtra(SplashActivity.isFromInternal, true)
                                        // CLEAR_TOP together with NEW_TASK makes the splash
                                        // activity replace the existing activities. The current
                                        // activity is finished as well.
                                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        reference.get()?.startActivity(i)
                                        reference.get()?.activity?.finish()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                })
                            }
                        } else {
                            if (reference?.get() != null) {
                                reference?.get()?.activity?.runOnUiThread({
                                    try {
                                        AppUtil.displayToast(reference?.get()?.activity, jsonObject.getString("errorDescription"))
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                })
                            }

                        }
                    } catch (e: Exception) {
                        // Reached when isSuccess or a UI-thread post throws. Errors inside the
                        // posted runnables are caught there and never reach this block.
                        progressDialog?.dismiss()
                        if (reference?.get() != null) {
                            reference?.get()?.activity?.runOnUiThread(Runnable {
                                try {
                                    AppUtil.displayToast(reference.get()!!.context!!, R.string.connection_error)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }

                            })
                        }
                    }

                }

                override fun onFailure(error: String) {
                    progressDialog?.dismiss()
                    if (reference?.get() != null) {
                        reference?.get()?.activity?.runOnUiThread(Runnable {
                            try {
                                AppUtil.displayToast(reference?.get()?.activity, R.string.connection_error)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        })
                    }

                }
            })
    }

    /**
     * Characters up to and including the space are trimmed first. So null, "" and "  \t" give
     * true, while " a " gives false.
     */
    protected fun isEmpty(text: String?): Boolean {
        var flagResult = false
        if (text != null) {
            val inp = text.trim { it <= ' ' }
            flagResult = inp.isEmpty()
        } else
            flagResult = true
        return flagResult
    }

    protected fun getTextFrom(editText: EditText): String {
        // Never returns null; a missing Editable becomes "".
        return if (editText?.text == null) "" else editText?.text.toString()
    }

    protected fun changeLanguageDialog() {
        val ctx = context!!
        val optionView = LayoutInflater.from(ctx).inflate(R.layout.dialog_choose_language_layout, null) as View
        val radioGroup = optionView.findViewById<RadioGroup>(R.id.radioButtonGroup)
        val radioButtonEnglish = optionView.findViewById<RadioButton>(R.id.radio_english)
        val radioButtonArabic = optionView.findViewById<RadioButton>(R.id.radio_arabic)
        val radioButtonProceed = optionView.findViewById<RelativeLayout>(R.id.proceed_selection_layout)
        // The stored locale is checked case-insensitively: "ar" or "AR" preselects Arabic, and
        // anything else preselects English. The buttons are checked before the listener is
        // attached, so the initial selection does not trigger a language change.
        val lang = PrefUti.getLocale(context!!)
        radioButtonEnglish.isChecked = false
        radioButtonArabic.isChecked = false
        if (lang.equals("ar", true)) {
            radioButtonArabic.isChecked = true
        } else {
            radioButtonEnglish.isChecked = true
        }

        // Assigned later on the UI thread. The listener reads it only when a selection happens, by
        // which time the dialog is showing.
        var dialog: AlertDialog? = null
        radioGroup.setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener { group, checkedId ->
            dialog?.dismiss()
            // Picking any option dismisses the dialog, stores the locale and restarts the app.
            // Every id other than radio_english maps to Arabic.
            when (checkedId) {
                R.id.radio_english -> {
                    PrefUti.setLocale(ctx, "en")
                    changePreferences(Locale.ENGLISH)
                }
                else -> {
                    PrefUti.setLocale(ctx, "ar")
                    changePreferences(Locale("ar"))
                }
            }
        })

        radioButtonProceed.setOnClickListener {
        }
        // The dialog is non-cancelable, so it closes only when the user picks a language.
        activity?.runOnUiThread {
            val builder = AlertDialog.Builder(ctx)
            builder.setView(optionView)
            builder.setCancelable(false)
            dialog = builder.show()
        }
    }

    /**
     * Clears the shared static item collections so no content loaded under the old language
     * remains. It then applies the new locale and restarts at the splash activity, finishing the
     * current one. It requires an attached fragment because of the !! calls.
     */
    protected fun changePreferences(locale: Locale) {
        WebContentFragment.ITEM_MAP.clear()
        ChannelProgramsContent.ITEMS.clear()
        VideoContent.ITEMSTOSHOW.clear()
        ProgramScheduleContent.ITEMS.clear()
        ProgramDetailContent.ITEMS.clear()
        SearchContent.ITEMS.clear()
        VideoContent.ITEMSRecently.clear()
        VideoContent.ITEMS.clear()
        DataManager.instance.updateLanguage(context!!, locale)
        val i = Intent(context!!, SplashActivity::class.java)
        i.putExtra(SplashActivity.isFromInternal, true)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
        activity!!.finish()
    }

    /**
     * Clears notifications and resets the login flag, stored login info and token before the
     * restart. Splash then starts in a logged-out state.
     */
    protected fun logout() {
        NotificationContent.ITEMS.clear()

        PrefUti.setLogin(context!!, false)
        PrefUti.setLoginInfo(context!!, null)
        PrefUti.setSharedString(PrefUti.token, null, context!!)

        val i = Intent(context!!, SplashActivity::class.java)
        i.putExtra(SplashActivity.isFromInternal, true)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
        activity?.finish()
    }
}
