/*
 * Builds requests for GET, JSON POST and PUT, plus a multipart profile POST, and routes all of
 * them through send. Each public method only supplies a lambda that turns the resolved HttpUrl
 * into a Request.Builder. send resolves the url, adds the header, enqueues the call on the one
 * shared client and reposts each outcome, including errors raised before any call is made.
 */
package com.alnovel.omgsys.server

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alnovel.omgsys.util.PrefUti
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the app's requests to the channel's API and hands each answer back on the main thread.
 * The stored token goes along as a bearer header. When the system property api.base is set, every
 * request goes to that base with the url's own path and query instead of the host in the code.
 */
class ServiceRequest {

    interface ServiceResponseHandler {
        fun onSuccess(jsonObject: JSONObject)
        fun onFailure(error: String)
    }

    fun get(url: String, context: Context, params: JSONObject?, handler: ServiceResponseHandler) {
        send(url, context, handler) { target ->
            val builder = target.newBuilder()
            // Values are read with getString, so numbers and booleans go out as their text; a null
            // params adds nothing and keeps the url's own query.
            params?.keys()?.forEach { builder.addQueryParameter(it, params.getString(it)) }
            Request.Builder().url(builder.build()).get()
        }
    }

    fun post(url: String, context: Context, params: JSONObject, handler: ServiceResponseHandler) {
        send(url, context, handler) { Request.Builder().url(it).post(params.toString().toRequestBody(JSON)) }
    }

    fun put(url: String, context: Context, params: JSONObject?, handler: ServiceResponseHandler) {
        // A null params still sends an empty JSON object, so the PUT always has a body.
        send(url, context, handler) { Request.Builder().url(it).put((params ?: JSONObject()).toString().toRequestBody(JSON)) }
    }

    /**
     * Multipart form with the profile fields, plus the photo as the part "image" when there is one.
     */
    fun post1(
        url: String, context: Context, json: JSONObject, imageFile: File?,
        name: String, email: String, mobile: String, countryId: String,
        handler: ServiceResponseHandler
    ) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("name", name)
            .addFormDataPart("email", email)
            .addFormDataPart("mobile", mobile)
            .addFormDataPart("country_id", countryId)
        // A missing file is skipped, so the form goes out without an image part instead of
        // failing.
        if (imageFile != null && imageFile.exists()) {
            body.addFormDataPart("image", imageFile.name, imageFile.asRequestBody("image/jpeg".toMediaType()))
        }
        send(url, context, handler) { Request.Builder().url(it).post(body.build()) }
    }

    private fun send(url: String, context: Context, handler: ServiceResponseHandler, request: (HttpUrl) -> Request.Builder) {
        // A malformed url, written or built from api.base, makes toHttpUrl throw; that is reported
        // through onFailure and nothing is sent.
        val builder = try {
            request(target(url))
        } catch (e: IllegalArgumentException) {
            mainThread.post { handler.onFailure(e.toString()) }
            return
        }
        val token = PrefUti.getSharedString(PrefUti.token, null, context)
        if (token != null) builder.header("Authorization", "Bearer $token")
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainThread.post { handler.onFailure(e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response; an absent body reads as the empty string.
                val text = response.use { it.body?.string() ?: "" }
                val json = try { JSONObject(text) } catch (e: JSONException) { null }
                mainThread.post {
                    // Success needs a 2xx code and a JSON object body: a 200 with plain text, or a
                    // 404 with JSON, both reach onFailure as the code plus the raw text.
                    if (response.isSuccessful && json != null) handler.onSuccess(json)
                    else handler.onFailure("HTTP ${response.code}: $text")
                }
            }
        })
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        internal val client = OkHttpClient()
        /**
         * Each access builds a new Handler, but all of them post to the same main thread.
         */
        private val mainThread get() = Handler(Looper.getMainLooper())

        fun isSuccess(jsonObject: JSONObject): Boolean = jsonObject.optBoolean("success")

        private fun target(url: String): HttpUrl {
            val written = url.toHttpUrl()
            val base = System.getProperty("api.base") ?: return written
            // The base loses any trailing slash before the url's encoded path and query are
            // appended, so base/ plus /login?lang=en gives base/login?lang=en; the url's scheme,
            // host and port are dropped, and a path in the base stays in front.
            return (base.trimEnd('/') + written.encodedPath + (written.encodedQuery?.let { "?$it" } ?: "")).toHttpUrl()
        }
    }
}
