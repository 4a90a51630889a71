/*
 * Tests the settings tab, which is m_aryFragments[2]. The language buttons store the locale,
 * finish the activity and start SplashActivity with the isFromInternal extra; the test follows the
 * splash into a new MainActivity to check its layout direction. For a guest, account settings and
 * change password show the sign-in toast and open nothing; once signed in they open their screens.
 * The notifications switch opens the system notification settings for this package.
 */
package com.alnovel.omgsys.ui.setttings

import android.provider.Settings
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.accountsettings.AccountSettingsFragment
import com.alnovel.omgsys.ui.activities.SplashActivity
import com.alnovel.omgsys.ui.changepassword.ChangePasswordFragment
import com.alnovel.omgsys.util.PrefUti
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest : AppTest() {

    private fun settings(main: MainActivity): View {
        main.findViewById<View>(R.id.navigation_settings).performClick()
        return main.m_aryFragments[2].view!!
    }

    @Test
    fun theLanguageButtonsStoreTheLocaleAndRestartInItsDirection() {
        // Each triple holds a button, the locale it stores and the direction that results: Arabic
        // gives RTL and English gives LTR. A new MainActivity is started each round because the
        // click finishes the old one.
        for ((button, locale, direction) in listOf(Triple(R.id.arabic_image_view, "ar", View.LAYOUT_DIRECTION_RTL),
                Triple(R.id.eng_image_view, "en", View.LAYOUT_DIRECTION_LTR))) {
            val main = startMain()
            settings(main).findViewById<View>(button).performClick()
            assertEquals(locale, PrefUti.getLocale(app))
            assertTrue(main.isFinishing)
            val restart = shadowOf(main).nextStartedActivity
            assertEquals(SplashActivity::class.java.name, restart.component!!.className)
            assertTrue(restart.hasExtra(SplashActivity.isFromInternal))

            // Builds the splash from the restart intent and idles so it starts its next activity.
            // MainActivity is then built from that intent.
            val splash = Robolectric.buildActivity(SplashActivity::class.java, restart).setup().get()
            ShadowLooper.idleMainLooper()
            val next = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            assertEquals(direction, next.findViewById<ConstraintLayout>(R.id.container).layoutDirection)
        }
    }

    @Test
    fun accountSettingsAndChangePasswordOpenOnlyWhenSignedIn() {
        val main = startMain()
        val view = settings(main)
        val screens = mapOf(R.id.account_settings_layout to AccountSettingsFragment::class.java,
            R.id.change_password_container to ChangePasswordFragment::class.java)
        // The guest round runs first; the same view is clicked again after signIn without
        // reopening settings, so the sign-in check happens at click time.
        for (item in screens.keys) {
            view.findViewById<View>(item).performClick()
            main.supportFragmentManager.executePendingTransactions()
            assertEquals(app.getString(R.string.must_sign_in), lastToast())
            // A refused screen leaves the main container empty.
            assertNull(main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main))
        }
        signIn()
        for ((item, screen) in screens) {
            view.findViewById<View>(item).performClick()
            main.supportFragmentManager.executePendingTransactions()
            // Compares the exact class of the fragment that was opened.
            assertEquals(screen, main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main)!!.javaClass)
        }
    }

    @Test
    fun theNotificationsSwitchOpensTheSystemSettings() {
        val main = startMain()
        settings(main).findViewById<View>(R.id.switch_).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // The intent names the notification settings action and carries this app's package as its
        // extra.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
