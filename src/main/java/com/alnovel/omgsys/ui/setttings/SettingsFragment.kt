/*
 * Drives the settings screen. onCreateView gets the view model, stores the inflated root in it,
 * and then calls updateBasicUI, which reads that root through rootView() to wire every control.
 * The language flags save a locale code through PrefUti, and updateButtons later reads that code
 * to pick the highlighted flag. The account and password entries open only for a signed-in user.
 * The notification switch opens the system settings, and onResume copies the real notification
 * state back onto it. onHiddenChanged reloads the avatar whenever the fragment becomes visible
 * again.
 */
package com.alnovel.omgsys.ui.setttings

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.manager.DataManager
import com.alnovel.omgsys.ui.accountsettings.AccountSettingsFragment
import com.alnovel.omgsys.ui.changepassword.ChangePasswordFragment
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.util.PrefUti
import com.alnovel.omgsys.widgets.SwitchPlus
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

class SettingsFragment : BaseFragment() {

    companion object {
        fun newInstance() = SettingsFragment()
    }

    private lateinit var viewModel: SettingsViewModel


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewModel = ViewModelProviders.of(this).get(SettingsViewModel::class.java)
        val view = inflater.inflate(R.layout.settings_fragment, container, false)
        // This must be set before updateBasicUI runs, because rootView() and updateButtons both
        // read viewModel.rootView. The cast assumes the layout's root is a ViewGroup.
        viewModel.rootView = view as ViewGroup
        updateBasicUI()
        return viewModel.rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun updateBasicUI() {
        super.updateBasicUI()
        val rootView = rootView()
        rootView?.apply {
            updateTitle(null)
            val engImageView: ImageView = findViewById(R.id.eng_image_view)
            engImageView.setOnClickListener {
                // The code is saved before changePreferences is called, and it is the value that
                // updateButtons reads to choose the active flag.
                PrefUti.setLocale(this@SettingsFragment.context!!, "en")
                changePreferences(Locale.ENGLISH)
            }
            val arabicImageView: ImageView = findViewById<ImageView>(R.id.arabic_image_view)
            arabicImageView.setOnClickListener {
                PrefUti.setLocale(this@SettingsFragment.context!!, "ar")
                changePreferences(Locale("ar"))
            }
            findViewById<ImageView>(R.id.menu_image_view).setOnClickListener {
                (activity as? MainActivity)?.slidingRootNav?.openMenu()
            }
            // With no signed-in user from DataManager, both this entry and the password entry show
            // the must_sign_in toast instead of replacing fragment_layout_main.
            findViewById<ConstraintLayout>(R.id.account_settings_layout).setOnClickListener {
                if (DataManager.instance.user(this@SettingsFragment.context!!) != null) {
                    moveToFragment(
                        AccountSettingsFragment.newInstance(),
                        R.id.fragment_layout_main
                    )
                } else {
                    AppUtil.displayToast(activity, R.string.must_sign_in)
                }
            }
            findViewById<ConstraintLayout>(R.id.change_password_container).setOnClickListener {
                if (DataManager.instance.user(this@SettingsFragment.context!!) != null) {
                    moveToFragment(ChangePasswordFragment.newInstance(), R.id.fragment_layout_main)
                } else {
                    AppUtil.displayToast(activity, R.string.must_sign_in)
                }
            }
            findViewById<CircleImageView>(R.id.user_image_view).apply {
                visibility = View.GONE
            }

            // A click does not change notification settings itself. It only opens the system
            // screen, and onResume then resets the switch from the real state.
            findViewById<SwitchPlus>(R.id.switch_).apply {
                setOnClickListener {
                    val intent = Intent()
                    // Android O and later use the public action with EXTRA_APP_PACKAGE. Versions
                    // from Lollipop up to O pass the same action as a string, with app_package and
                    // app_uid extras. Anything older falls back to the app details screen through
                    // a package: URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, this@SettingsFragment.context!!.packageName)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                        intent.putExtra("app_package", this@SettingsFragment.context!!.packageName)
                        intent.putExtra("app_uid", this@SettingsFragment.context!!.applicationInfo.uid)
                    } else {
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data = Uri.parse("package:" + this@SettingsFragment.context!!.packageName)
                    }
                    this@SettingsFragment.context!!.startActivity(intent)
                }

            }
            // The avatar loads only for a signed-in user, using AppUtil.requestOptionsAvatar as
            // the default request options. The user is looked up again to get imagePath.
            if (DataManager.instance.user(this@SettingsFragment.context!!) != null) {
                // if user
                Glide.with(this@SettingsFragment)
                    .setDefaultRequestOptions(AppUtil
                        .requestOptionsAvatar())
                    .load(DataManager.instance.user(this@SettingsFragment.context!!)?.imagePath())
                    .into(findViewById<CircleImageView>(R.id.logo_image_view))
            }
            updateButtons()
        }
    }

    /**
     * Both flags are first reset to their inactive images, and then exactly one is switched to
     * active. The comparison ignores case, so "AR" also selects Arabic, while any other stored
     * value marks English as active.
     */
    private fun updateButtons() {
        val context = context!!
        val rootView = viewModel.rootView
        val engImageView: ImageView = rootView.findViewById(R.id.eng_image_view)
        val arabicImageView: ImageView = rootView.findViewById<ImageView>(R.id.arabic_image_view)
        engImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.eng_lang_inactive))
        arabicImageView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ar_lang_inactive))
        if (PrefUti.getLocale(context).equals("ar", true)) {
            arabicImageView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ar_lang_active))
        } else {
            engImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.eng_lang_active))
        }
    }

    /**
     * This runs each time the fragment resumes, including on return from the system notification
     * screen, so the switch shows areNotificationsEnabled rather than the last tap.
     */
    override fun onResume() {
        super.onResume()
        val rootView = rootView()
        rootView?.apply {
            findViewById<SwitchPlus>(R.id.switch_)?.apply {
                setChecked(
                    NotificationManagerCompat.from(this@SettingsFragment.context!!).areNotificationsEnabled())
            }
        }
    }
    /**
     * This reads the lateinit viewModel, so a call before onCreateView throws instead of returning
     * null.
     */
    override fun rootView(): ViewGroup? {
        return viewModel.rootView
    }

    /**
     * Only the change to visible reloads the avatar, repeating the load done in updateBasicUI for
     * the current user.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            rootView()?.apply {
                if (DataManager.instance.user(this@SettingsFragment.context!!) != null) {
                    // if user
                    Glide.with(this@SettingsFragment)
                        .setDefaultRequestOptions(AppUtil
                            .requestOptionsAvatar())
                        .load(DataManager.instance.user(this@SettingsFragment.context!!)?.imagePath())
                        .into(findViewById<CircleImageView>(R.id.logo_image_view))
                }
            }

        }
    }
}
