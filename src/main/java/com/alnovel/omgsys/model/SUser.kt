/*
 * Builds a signed-in user from a server JSON object plus a separately supplied token, and turns
 * numeric ids into strings. Fields read directly with getString or getInt are required and throw
 * JSONException when missing; optional fields stay null or false.
 */
package com.alnovel.omgsys.model

import org.json.JSONObject

class SUser(jsonObject: JSONObject, token: String) {
    var id: String
    var name: String
    var email: String
    var mobile: String?  = null
    var has_verified_phone: Boolean = false
    var countryName: String? = null
    var countryId: String? = null
    var token: String
    var qrCode: String? = null
    var image: String? = null

    init {
        id = jsonObject.getInt("id").toString()
        name = jsonObject.getString("name")
        email = jsonObject.getString("email")
        // The is-String check skips a JSON null, which org.json returns as JSONObject.NULL rather
        // than as a String.
        if (jsonObject.has("mobile") && jsonObject.get("mobile") is String) {
            mobile = jsonObject.getString("mobile")
        }
        if (jsonObject.has("has_verified_phone")) {
            has_verified_phone = jsonObject.getBoolean("has_verified_phone")
        }
        if (jsonObject.has("country_id") && jsonObject.has("country")) {
            countryName = jsonObject.getString("country")
            countryId = jsonObject.getInt("country_id").toString()
        }
        this.token = token
        qrCode = jsonObject.getString("qr_code")
        image = jsonObject.getString("image")
    }

    fun imagePath(): String = image + ""

}
