/*
 * Calls ServiceRequest against the stub server and records the callback: onSuccess stores the JSON
 * in answer, and onFailure stores the message in failure. login clears both and waits for an
 * answer, so each call sees only its own result. The tests cover a login error reported in the
 * answer body, an HTTP 401 that becomes a failure and succeeds once a token is stored, and a
 * request to a port nothing listens on.
 */
package com.alnovel.omgsys.server

import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.util.PrefUti
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceRequestTest : AppTest() {

    private var answer: JSONObject? = null
    private var failure: String? = null

    private val handler = object : ServiceRequest.ServiceResponseHandler {
        override fun onSuccess(jsonObject: JSONObject) { answer = jsonObject }
        override fun onFailure(error: String) { failure = error }
    }

    private fun login(password: String): JSONObject {
        answer = null
        failure = null
        ServiceRequest().post(ServerUrls.login_Url, app,
            JSONObject().put("email", "demo@example.com").put("password", password), handler)
        waitUntil("login") { answer != null }
        return answer!!
    }

    @Test
    fun loginChecksThePasswordAndAnswersUserAndToken() {
        val wrong = login("nope")
        // A wrong password still arrives through onSuccess; isSuccess reports the error, and the
        // message is under errorDescription.
        assertFalse(ServiceRequest.isSuccess(wrong))
        assertEquals("Wrong email or password", wrong.getString("errorDescription"))

        val right = login("secret123")
        assertTrue(ServiceRequest.isSuccess(right))
        assertEquals("Demo User", right.getJSONObject("data").getJSONObject("user").getString("name"))
        assertTrue(right.getJSONObject("data").getString("token").isNotEmpty())
    }

    @Test
    fun httpErrorFailsAndTheStoredTokenIsSentAsBearer() {
        val rosary = "https://rosary-service.example/api/sebha/show"
        ServiceRequest().get(rosary, app, null, handler)
        waitUntil("401") { failure != null }
        assertTrue(failure, failure!!.startsWith("HTTP 401"))
        assertEquals(null, answer)

        val token = login("secret123").getJSONObject("data").getString("token")
        // With the token stored under PrefUti.token, the same request is sent as a bearer and now
        // answers a count of 0 instead of the 401.
        PrefUti.setSharedString(PrefUti.token, token, app)
        answer = null
        ServiceRequest().get(rosary, app, null, handler)
        waitUntil("count") { answer != null }
        assertEquals(0, answer!!.getJSONObject("data").getInt("sebha"))
    }

    @Test
    fun failsWhenNothingListens() {
        // Binding port 0 and closing the socket yields a free port with no listener; the finally
        // block restores api.base so later tests reach the stub again.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("api.base", "http://127.0.0.1:$closedPort")
        try {
            ServiceRequest().get(ServerUrls.notifications_Url, app, null, handler)
            waitUntil("failure") { failure != null }
        } finally {
            System.setProperty("api.base", api.baseUrl())
        }
        assertEquals(null, answer)
    }
}
