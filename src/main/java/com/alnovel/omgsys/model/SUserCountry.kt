/*
 * Parses a country entry from JSON, turning its numeric id into a string.
 */
package com.alnovel.omgsys.model

import org.json.JSONObject

class SUserCountry(jsonObject: JSONObject) {
    var id: String
    var name: String
    var code: String? = null
    var phoneCode: String

    init {
        id = jsonObject.getInt("id").toString()
        name = jsonObject.getString("name")
        if (jsonObject.has("code")) {
            code = jsonObject.getString("code")
        }
        // A missing country_code leaves phoneCode as an empty string rather than null, so
        // phoneCode is never null.
        if (jsonObject.has("country_code")) {
            phoneCode = jsonObject.getString("country_code")
        }
        else {
            phoneCode = ""
        }
    }

}
