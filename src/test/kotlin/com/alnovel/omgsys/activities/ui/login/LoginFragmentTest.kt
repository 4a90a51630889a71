/*
 * Exercises sign-in on LoginActivity against the stub server. It covers form checks that fail
 * without sending anything, a wrong and a right password, the Facebook and Google buttons, a
 * Google account handed back in a result, a Facebook profile passed to signupPressed, and logout
 * from MainActivity's drawer. Every completed sign-in or logout starts SplashActivity with the
 * isFromInternal flag. followSplash runs that splash and builds the MainActivity it starts, so a
 * test can read the drawer header. The login itself is checked through PrefUti and DataManager.
 */
package com.alnovel.omgsys.activities.ui.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.manager.DataManager
import com.alnovel.omgsys.ui.activities.LoginActivity
import com.alnovel.omgsys.ui.activities.SplashActivity
import com.alnovel.omgsys.util.PrefUti
import com.facebook.FacebookActivity
import com.facebook.internal.FacebookInitProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest : AppTest() {

    /**
     * setup() takes the activity through create, start and resume, so its LoginFragment and views
     * exist when it returns.
     */
    private fun openLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** The splash restart that a sign-in ends with; returns the MainActivity it leads to. */
    private fun followSplash(): MainActivity {
        // The next started intent must be the splash, marked as started from inside the app.
        val splash = nextStarted()!!
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        assertTrue(splash.getBooleanExtra(SplashActivity.isFromInternal, false))
        PrefUti.setLanguageAlertShownOnce(app)
        // With isFromInternal set, the splash starts its next activity during setup, with no idle
        // time needed.
        val next = shadowOf(Robolectric.buildActivity(SplashActivity::class.java, splash).setup().get()).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /**
     * The drawer header's name label shows the signed-in user's name, or the creating-new-account
     * string for a guest.
     */
    private fun header(main: MainActivity) = main.slidingRootNav!!.layout.findViewById<TextView>(R.id.name_label).text.toString()

    @Test
    fun loginChecksTheFormThenSignsInAndTheDrawerShowsTheUser() {
        val login = openLogin()
        val email = login.findViewById<EditText>(R.id.email_edit_text)
        val password = login.findViewById<EditText>(R.id.password_label)
        val button = login.findViewById<View>(R.id.login_button)

        // Each invalid form only shows a toast. First an incomplete email is rejected, then a
        // password of a single space. No dialog is shown, which the test takes to mean nothing was
        // sent.
        email.setText("demo@")
        password.setText("secret123")
        button.performClick()
        assertEquals(app.getString(R.string.invalid_email), lastToast())
        email.setText("demo@example.com")
        password.setText(" ")
        button.performClick()
        assertEquals(app.getString(R.string.require_password), lastToast())
        assertNull("nothing is sent", ShadowDialog.getLatestDialog())

        // A wrong password does reach the server; its error message becomes the toast and the user
        // stays logged out.
        password.setText("wrong")
        button.performClick()
        waitUntil("the server's message") { lastToast() == "Wrong email or password" }
        assertFalse(PrefUti.isLogin(app))

        password.setText("secret123")
        button.performClick()
        waitUntil("login") { PrefUti.isLogin(app) }
        // The token saved under PrefUti.token must equal the one on the stored user.
        assertEquals(DataManager.instance.user(app)!!.token, PrefUti.getSharedString(PrefUti.token, null, app))
        assertTrue(login.isFinishing)
        assertEquals("Demo User", header(followSplash()))
    }

    @Test
    fun socialButtonsStartTheirProvidersAndAGoogleAccountHandedBackIsRegistered() {
        // The phone starts the init provider that Facebook's manifest declares; Robolectric doesn't.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        val login = openLogin()
        login.findViewById<View>(R.id.facebook_background).performClick()
        // Each social button starts its provider's activity for a result; the Google intent is
        // kept so it can be answered below.
        assertEquals(FacebookActivity::class.java.name, shadowOf(login).nextStartedActivityForResult.intent.component!!.className)
        login.findViewById<View>(R.id.google_background).performClick()
        val google = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(SignInHubActivity::class.java.name, google.component!!.className)

        // This JSON, with a photo URL, goes to GoogleSignInAccount.zaa, and the result is handed
        // back under the googleSignInAccount extra as the Google activity's answer.
        val account = GoogleSignInAccount.zaa("""{"id":"g-42","email":"gina@example.com","displayName":"Gina Google",
            "photoUrl":"http://127.0.0.1/g.png","expirationTime":"0","obfuscatedIdentifier":"g-42","grantedScopes":[]}""")
        shadowOf(login).receiveResult(google, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        waitUntil("social sign-in") { PrefUti.isLogin(app) }
        assertTrue("a new account at the server", DataManager.instance.user(app)!!.id != "1")
        assertEquals("Gina Google", header(followSplash()))
    }

    @Test
    fun aGoogleAccountWithoutAPhotoIsRegisteredToo() {
        val login = openLogin()
        login.findViewById<View>(R.id.google_background).performClick()
        val google = shadowOf(login).nextStartedActivityForResult.intent
        // Same flow, but the JSON has no photoUrl, so registration must also succeed for an
        // account without a picture.
        val account = GoogleSignInAccount.zaa("""{"id":"g-43","email":"nina@example.com","displayName":"Nina",
            "expirationTime":"0","obfuscatedIdentifier":"g-43","grantedScopes":[]}""")
        shadowOf(login).receiveResult(google, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        waitUntil("social sign-in") { PrefUti.isLogin(app) }
        assertEquals("nina@example.com", DataManager.instance.user(app)!!.email)
    }

    @Test
    fun facebookProfileIsRegisteredThroughSignupPressed() {
        val login = openLogin()
        (login.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as LoginFragment).signupPressed(true, "fred@example.com", "Fred Face", "fb-7", null, "http://127.0.0.1/f.png")
        waitUntil("social sign-in") { PrefUti.isLogin(app) }
        assertEquals("fred@example.com", DataManager.instance.user(app)!!.email)
        assertEquals(SplashActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun logoutFromTheDrawerClearsTheLoginAndRestartsAsAGuest() {
        // The user is signed in before MainActivity starts, so its drawer offers logout.
        signIn()
        val main = startMain()
        main.slidingRootNav!!.layout.findViewById<View>(R.id.logout_menu).performClick()
        // Logout must clear the login flag, the saved login info and the token, finish
        // MainActivity, and restart through the splash as a guest whose drawer hides logout.
        assertFalse(PrefUti.isLogin(app))
        assertNull(PrefUti.getLoginInfo(app))
        assertNull(PrefUti.getSharedString(PrefUti.token, null, app))
        assertTrue(main.isFinishing)
        val guest = followSplash()
        assertEquals(app.getString(R.string.creating_new_account), header(guest))
        assertEquals(View.GONE, guest.slidingRootNav!!.layout.findViewById<View>(R.id.logout_menu).visibility)
    }
}
