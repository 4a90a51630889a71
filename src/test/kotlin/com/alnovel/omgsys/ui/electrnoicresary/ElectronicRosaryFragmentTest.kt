/*
 * Covers the electronic rosary counter for a guest and for a signed-in user. serverCount reads the
 * count directly from the sebha show endpoint, using the stored bearer token, so the screen can be
 * compared with the server. The user test taps twice, starts a second activity to check the count
 * is shown again, and then resets it with the repeat button.
 */
package com.alnovel.omgsys.ui.electrnoicresary

import android.view.View
import android.widget.TextView
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.util.PrefUti
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ElectronicRosaryFragmentTest : AppTest() {

    private fun rosaryTab(): MainActivity = startMain().apply { findViewById<View>(R.id.electronic_rosary_fragment).performClick() }

    private fun MainActivity.counter() = findViewById<TextView>(R.id.counter).text.toString()

    /**
     * Takes the token that signIn stored under PrefUti.token, so it only reads the count of the
     * signed-in user.
     */
    private fun serverCount(): Int {
        val get = URL(api.baseUrl() + "/api/sebha/show").openConnection() as HttpURLConnection
        get.setRequestProperty("Authorization", "Bearer " + PrefUti.getSharedString(PrefUti.token, null, app))
        return JSONObject(get.inputStream.reader().readText()).getJSONObject("data").getInt("sebha")
    }

    @Test
    fun aGuestsTapAsksToSignIn() {
        rosaryTab().findViewById<View>(R.id.center_image_view_label).performClick()
        assertEquals(app.getString(R.string.must_sign_in), lastToast())
    }

    @Test
    fun aUsersTapsCountAtTheServerSurviveARestartAndRepeatResets() {
        signIn()
        // The local counter is seeded at 5, so seeing "0" shows the count fetched from the server
        // replaced the stored one.
        PrefUti.setSharedString(PrefUti.prayCounter, "5", app)
        val main = rosaryTab()
        waitUntil("the fetched count") { main.counter() == "0" }
        val tap = main.findViewById<View>(R.id.center_image_view_label)
        tap.performClick()
        // Each tap is awaited before the next one, so the two increments reach the screen one
        // after the other.
        waitUntil("one") { main.counter() == "1" }
        tap.performClick()
        waitUntil("two") { main.counter() == "2" }
        assertEquals(2, serverCount())

        // The new activity shows "2" before its rosary tab is clicked.
        val again = startMain()
        assertEquals("2", again.counter())
        again.findViewById<View>(R.id.electronic_rosary_fragment).performClick()
        // Called before the repeat tap so that the tab's own requests have finished and cannot be
        // what sets the counter afterwards.
        finishRequests()
        again.findViewById<View>(R.id.repeat_button).performClick()
        waitUntil("reset") { again.counter() == "0" }
        assertEquals(0, serverCount())
        // The reset also writes "0" into the locally stored prayCounter.
        assertEquals("0", PrefUti.getSharedString(PrefUti.prayCounter, null, app))
    }
}
