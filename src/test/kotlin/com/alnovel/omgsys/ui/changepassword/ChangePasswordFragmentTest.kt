/*
 * Drives the change-password form end to end for a signed-in user, reaching it through the
 * settings tab. The form is submitted four times in one test. The first two tries are turned down
 * on the device with a resource-string toast. The third gets through to the server and shows the
 * server's own message. The fourth succeeds, closes the form and makes the new password the one
 * that signs in.
 */
package com.alnovel.omgsys.ui.changepassword

import android.view.View
import android.widget.EditText
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChangePasswordFragmentTest : AppTest() {

    @Test
    fun formChecksItsFieldsAndTheServerChangesThePassword() {
        // The form only opens for a signed-in user, so signing in has to come before the settings
        // clicks.
        signIn()
        val main = startMain()
        main.findViewById<View>(R.id.navigation_settings).performClick()
        main.findViewById<View>(R.id.change_password_container).performClick()
        // Runs the pending transaction so that findFragmentById returns the form rather than null.
        main.supportFragmentManager.executePendingTransactions()
        val form = (main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as ChangePasswordFragment).view!!
        // Fills the three fields in the order current, new, confirm, then taps submit; every call
        // goes through all four steps.
        fun fill(current: String, new: String, confirm: String) {
            form.findViewById<EditText>(R.id.password_label).setText(current)
            form.findViewById<EditText>(R.id.confirm_password_label).setText(new)
            form.findViewById<EditText>(R.id.confirm_new_password_label).setText(confirm)
            form.findViewById<View>(R.id.register_button).performClick()
        }

        // An empty current password is caught before the new and confirm fields are compared.
        fill("", "newpass1", "newpass1")
        assertEquals(app.getString(R.string.require_password), lastToast())
        fill("secret123", "newpass1", "newpass2")
        assertEquals(app.getString(R.string.password_mismatch), lastToast())
        // "wrong" passes both local checks, so the answer comes back later from the server and has
        // to be waited for.
        fill("wrong", "newpass1", "newpass1")
        waitUntil("the server's message") { lastToast() == "The current password is incorrect." }
        fill("secret123", "newpass1", "newpass1")
        waitUntil("change") { lastToast() == "Password changed successfully" }
        // A successful change removes the form, leaving the main container empty.
        assertEquals(null, main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main))

        // A fresh sign-in with the new password returns the user's name, which shows the server
        // stored the change.
        assertEquals("Demo User", signIn(password = "newpass1").getJSONObject("data").getJSONObject("user").getString("name"))
    }
}
