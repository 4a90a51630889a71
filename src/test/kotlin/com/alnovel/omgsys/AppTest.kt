/*
 * Holds the shared Robolectric setup: a class-wide ApiServer that the app reaches through the
 * api.base property read by ServiceRequest, and helpers that drive the main looper until OkHttp
 * has no calls left. Further helpers cover the first-run splash, sign-in, list rows and toasts. A
 * test may point api.base at a one-answer server; finishRequests drains the calls, stops those
 * servers and points api.base back at the class server.
 */
package com.alnovel.omgsys

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apistub.ApiServer
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.ui.activities.SplashActivity
import com.alnovel.omgsys.util.PrefUti
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Runs each test class against its own API stand-in, which api.base points the app at.
 */
abstract class AppTest {

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the main looper while the app's requests travel, until none is left and the condition holds.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // Gives up after 15 seconds, then asserts the condition once more, so the message names
        // what was awaited.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            // Idling first delivers answers already posted to the main thread, and these may start
            // new requests.
            shadowOf(Looper.getMainLooper()).idle()
            // The condition is checked only when the dispatcher has no running or queued calls,
            // and only after one more idle that delivers the callbacks of calls that just ended.
            if (ServiceRequest.client.dispatcher.runningCallsCount() + ServiceRequest.client.dispatcher.queuedCallsCount() == 0) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
            }
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    /**
     * Lets the requests a test started end within it, so that no answer reaches the next test.
     */
    @After
    fun finishRequests() {
        // The condition is always true, so this only waits for calls in flight or queued to end.
        waitUntil("the requests in flight") { true }
        answering.forEach { it.stop(0) }
        System.setProperty("api.base", api.baseUrl())
    }

    private val answering = mutableListOf<HttpServer>()

    /** Points the app, until the test ends, at a server that gives every request this one answer. */
    fun answerEveryRequestWith(body: String) {
        // Port 0 lets the system pick a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            ex.sendResponseHeaders(200, body.toByteArray().size.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        answering.add(server)
        System.setProperty("api.base", "http://127.0.0.1:" + server.address.port)
    }

    /** Row i as the laid-out list shows it. */
    fun row(rv: RecyclerView, i: Int): View {
        // A 20000-pixel exact square leaves room to lay out many rows, so that row i has a view
        // holder.
        val size = View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY)
        rv.measure(size, size)
        rv.layout(0, 0, 20000, 20000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun lastToast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.textView)?.text?.toString()

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Signs in at the stand-in and stores the answer the way the login screen does.
     */
    fun signIn(email: String = "demo@example.com", password: String = "secret123"): JSONObject {
        var answer: JSONObject? = null
        // A failure is thrown as AssertionError on the main thread, during waitUntil's idle.
        ServiceRequest().post(ServerUrls.login_Url, app, JSONObject().put("email", email).put("password", password),
            object : ServiceRequest.ServiceResponseHandler {
                override fun onSuccess(jsonObject: JSONObject) { answer = jsonObject }
                override fun onFailure(error: String) { throw AssertionError(error) }
            })
        waitUntil("login") { answer != null }
        PrefUti.setLoginInfo(app, answer)
        PrefUti.setLogin(app, true)
        // ServiceRequest later sends this stored token as the bearer header; the answer must
        // contain data.token.
        PrefUti.setSharedString(PrefUti.token, answer!!.getJSONObject("data").getString("token"), app)
        return answer!!
    }

    /**
     * Launches the splash on a first run, picks the language in its dialog and proceeds.
     */
    fun passFirstRunSplash(languageRadio: Int): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs main looper work that falls due within three seconds, and that work must include
        // showing the language dialog.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<View>(languageRadio).performClick()
        dialog.findViewById<View>(R.id.proceed_selection_layout).performClick()
        return splash
    }

    /**
     * MainActivity as a later launch reaches it, with the language already chosen.
     */
    fun startMain(): MainActivity {
        PrefUti.setLanguageAlertShownOnce(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    companion object {
        lateinit var api: ApiServer

        @JvmStatic
        @BeforeClass
        fun startApi() {
            // Spinners select as on a phone, handing their listener the selected view.
            System.setProperty("robolectric.useRealSpinnerSelection", "true")
            // Port 0 picks a free port; this server runs for the whole class.
            api = ApiServer.start(0)
            System.setProperty("api.base", api.baseUrl())
        }

        @JvmStatic
        @AfterClass
        fun stopApi() {
            api.stop()
            // Cleared so later classes without this setting reach each url's own host.
            System.clearProperty("api.base")
        }
    }
}
