/*
 * Shows a splash screen, then opens MainActivity after 3000 ms, or with no delay when started with
 * the isFromInternal extra. Until the language alert has been recorded as shown, the delayed step
 * shows a non-cancellable language dialog instead, and its proceed button moves on. Later launches
 * reapply DataManager's default locale first.
 */
package com.alnovel.omgsys.ui.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.widget.RadioGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.manager.DataManager
import com.alnovel.omgsys.util.PrefUti
import java.util.Locale

class SplashActivity : AppCompatActivity() {

    /**
     * Set when the extra is present, which drops the splash delay to zero.
     */
    var ignoreTime = false
    // Holds the delayed step, which is dropped when the splash is destroyed before it runs.
    private val handler = Handler()
    private var dialog: AlertDialog? = null

    companion object {
        /**
         * Used as the intent extra key; onCreate checks only whether the key is present, never its
         * value.
         */
        var isFromInternal = "isFromInternal"
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        if (intent.hasExtra(isFromInternal)) {
            ignoreTime = true
        }
        // With no extra the delay is 3000 ms; with the extra it is 0, so the step runs on a later
        // pass of the main loop.
        val time = (if (ignoreTime) 0 else 3000).toLong()
        if (PrefUti.isLanguageAlertShownOnce(this)) {
            DataManager.instance.updateLanguage(this, DataManager.instance.defaultLocale(this))
            handler.postDelayed({ openNextActivity() }, time)
        } else {
            // First launch: ask the user to pick a language before continuing
            handler.postDelayed(Runnable {
                val viewInflated = LayoutInflater.from(this)
                        .inflate(R.layout.dialog_choose_language_layout, null)
                val radioButtonGroup = viewInflated.findViewById<RadioGroup>(R.id.radioButtonGroup)
                val proceed_selection_layout = viewInflated.findViewById<RelativeLayout>(R.id.proceed_selection_layout)

                // Any checked id other than radio_english counts as Arabic; each change saves the
                // code and updates the language at once.
                radioButtonGroup.setOnCheckedChangeListener { group, checkedId ->
                    if (checkedId == R.id.radio_english ){
                        PrefUti.setLocale(this, "en")
                        DataManager.instance.updateLanguage(this, Locale.ENGLISH)
                    }else{
                        PrefUti.setLocale(this, "ar")
                        DataManager.instance.updateLanguage(this, Locale("ar"))
                    }
                }

                // Only this click records the alert as shown, so leaving the app before it brings
                // the dialog back on the next launch.
                proceed_selection_layout.setOnClickListener {
                    PrefUti.setLanguageAlertShownOnce(this)
                    dialog?.dismiss()
                    openNextActivity()
                }

                // The dialog reference is stored so the proceed click can dismiss it.
                runOnUiThread(Runnable {
                    dialog = AlertDialog.Builder(this).setView(viewInflated).setCancelable(false).show()
                })

            }, time)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    internal fun openNextActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // These flags plus finish() keep the splash out of the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }
}
