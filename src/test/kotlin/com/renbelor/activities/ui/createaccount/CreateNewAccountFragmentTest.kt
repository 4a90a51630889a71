/*
 * Opens the registration form the way a user does, from the login screen's link, and drives it by
 * typing and clicking. One test registers with a chosen country and expects the user to be stored,
 * signed in and sent to the splash screen. The other walks the form's checks in order, each giving
 * a toast, until the server refuses an email already in use.
 */
package com.renbelor.activities.ui.createaccount

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.R
import com.alnovel.omgsys.manager.DataManager
import com.alnovel.omgsys.ui.activities.LoginActivity
import com.alnovel.omgsys.ui.activities.SplashActivity
import com.alnovel.omgsys.util.PrefUti
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CreateNewAccountFragmentTest : AppTest() {

    /** The form as the login screen's "don't have an account" link opens it. */
    private fun openForm(): View {
        // The form is opened only after three countries are loaded; the first test then expects
        // spinner index 1 to show Eastvale.
        waitUntil("countries") { DataManager.instance.countries.size == 3 }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.dont_label).performClick()
        // Commits the fragment transaction that the click queued, so findFragmentById below finds
        // the form instead of null, which the cast would reject.
        login.supportFragmentManager.executePendingTransactions()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return (login.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as CreateNewAccountFragment).view!!
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun newAccountWithAChosenCountryIsRegisteredAndSignedIn() {
        val form = openForm()
        form.findViewById<Spinner>(R.id.country_spinner).setSelection(1)
        // The spinner reports a new selection through a posted message, so the labels change only
        // after the looper runs.
        ShadowLooper.idleMainLooper()
        assertEquals("Eastvale", form.findViewById<TextView>(R.id.country_label).text.toString())
        assertEquals("+902", form.findViewById<TextView>(R.id.number_label).text.toString())
        form.type(R.id.email_edit_text, "nora@example.com")
        form.type(R.id.password_label, "pass1234")
        form.type(R.id.confirm_password_label, "pass1234")
        form.type(R.id.name_edit_text, "Nora New")
        form.type(R.id.mobile_number, "0102")
        form.findViewById<View>(R.id.register_button).performClick()
        waitUntil("registration") { PrefUti.isLogin(app) }
        val user = DataManager.instance.user(app)!!
        assertEquals("Nora New", user.name)
        assertEquals("Eastvale", user.countryName)
        assertEquals(SplashActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun validationToastsComeInOrderAndAUsedEmailGetsTheServersMessage() {
        val form = openForm()
        val register = form.findViewById<View>(R.id.register_button)
        register.performClick()
        assertEquals(app.getString(R.string.invalid_email), lastToast())
        // This address is expected to be registered already, since the last step waits for the
        // server's taken-email message.
        form.type(R.id.email_edit_text, "demo@example.com")
        register.performClick()
        assertEquals(app.getString(R.string.require_password), lastToast())
        form.type(R.id.password_label, "pass1234")
        form.type(R.id.confirm_password_label, "pass12345")
        // A confirmation that does not match gives the same toast as a missing password.
        register.performClick()
        assertEquals(app.getString(R.string.require_password), lastToast())
        form.type(R.id.confirm_password_label, "pass1234")
        register.performClick()
        assertEquals(app.getString(R.string.invalid_name), lastToast())
        form.type(R.id.name_edit_text, "Demo Again")
        // No mobile number or country was given, yet the request still goes out, so the form does
        // not check them before sending.
        register.performClick()
        waitUntil("the server's message") { lastToast() == "The email has already been taken." }
        assertFalse(PrefUti.isLogin(app))
    }
}
