/*
 * Keeps app-wide state derived from saved preferences: the country list, the logged-in user and
 * the UI locale. One shared instance is created lazily through the companion, and it loads the
 * cached country JSON when constructed. fetchCountries later replaces that list from the server
 * through updateCountries, which also saves the raw JSON so the next launch starts from it. The
 * user methods rebuild an SUser from the saved login JSON on every call instead of caching it.
 * Choosing a locale (defaultLocale) and applying it to a context (updateLanguage) are separate
 * steps.
 */
package com.alnovel.omgsys.manager

import android.content.Context
import com.alnovel.omgsys.SirahApp
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.model.CategoryItem
import com.alnovel.omgsys.model.SUser
import com.alnovel.omgsys.model.SUserCountry
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.ui.activities.ParentActivity
import com.alnovel.omgsys.util.PrefUti
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DataManager private constructor() {
    /**
     * Callers holding this list see updates, because updateCountries clears and refills the same
     * ArrayList rather than assigning a new one.
     */
    var countries = ArrayList<SUserCountry>()

    /**
     * Runs on the first read of instance, so SirahApp.application must already be set by then.
     */
    init {
        loadData()
    }

    /**
     * If the cached string is not valid JSON, the error is only printed and countries stays empty
     * until a fetch succeeds.
     */
    private fun loadData() {
        val cntry = PrefUti.getCountries(SirahApp.application)
        if (cntry != null) {
            try {
                updateCountries(SirahApp.application, JSONArray(cntry))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }


    fun updateLanguage(context: Context, locale: Locale) {
        val conf = context.resources.configuration
        conf.setLayoutDirection(locale)
        val dm = context.resources.displayMetrics
        Locale.setDefault(locale)
        // API 17 and later use setLocale; older versions assign the locale field directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale)
        } else {
            conf.locale = locale
        }
        // Pushes the changed configuration into these resources, so strings loaded from this
        // context afterwards use the new locale.
        context.resources.updateConfiguration(conf, dm)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

            context.applicationContext
                    .createConfigurationContext(conf)

        }
    }


    fun defaultLocale(context: Context): Locale {
        val localeStr = PrefUti.getLocale(context)
        var locale = Locale(localeStr)

        // Only ar and fr, in any letter case, are kept; any other saved code, for example de,
        // resolves to English.
        if (localeStr.equals("ar", ignoreCase = true)) {
            locale = Locale("ar")
        } else if (localeStr.equals("fr", ignoreCase = true)) {
            locale = Locale.FRENCH
        } else {
            locale = Locale.ENGLISH
        }
        return locale

    }


    /**
     * Returns null when no login is saved, when neither payload shape matches, or when the flat
     * shape has no separately saved token.
     */
    fun user(context: Context): SUser? {
        var user: SUser? = null

        val loginInfo = PrefUti.getLoginInfo(context)
        if (loginInfo != null) {
            try {
                // Expected shape: data holds a user object and a token string; a missing key
                // throws and drops into the fallback below.
                val data = loginInfo.getJSONObject("data")
                val jsonObject = data.getJSONObject("user")
                val token = data.getString("token")
                return SUser(jsonObject, token)
            } catch (e: JSONException) {
                e.printStackTrace()

                // Fall back to a login payload that holds the user directly, with the token kept separately
                try {
                    val data = loginInfo.getJSONObject("data")
                    if (data.has("id")) {
                        // In the flat shape the token is not inside the payload, so it is read
                        // from its own preference entry.
                        val token = PrefUti.getSharedString(PrefUti.token, null, context)
                        if (token != null)
                            user = SUser(data, token)
                        else
                            return null
                        return user
                    }
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }

            }

        }
        return null
    }

    /**
     * Puts the new profile under data.user and saves the whole login JSON before reading the
     * token, so the profile is stored even if the token lookup then fails.
     */
    fun updateProfileData(context: Context, jsonObjectProfile: JSONObject): SUser? {

        var suser: SUser? = null
        val loginInfo = PrefUti.getLoginInfo(context)
        if (loginInfo != null) {
            try {
                val data = loginInfo.getJSONObject("data")
                data.put("user", jsonObjectProfile)
                loginInfo.put("data", data)
                PrefUti.setLoginInfo(context, loginInfo)
                val jsonObject1 = data.getJSONObject("user")
                val token = data.getString("token")
                suser = SUser(jsonObject1, token)

            } catch (e: JSONException) {
                e.printStackTrace()
                // Same flat-payload fallback as in user: it yields null without a separately saved
                // token, and also when data has no id.
                val data: JSONObject
                try {
                    data = loginInfo.getJSONObject("data")
                    if (data.has("id")) {
                        val token = PrefUti.getSharedString(PrefUti.token, null, context)
                        suser = if (token != null)
                            SUser(data, token)
                        else
                            null
                    }
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }

            }

        }
        return suser
    }

    fun fetchCountries(context: Context) {
        // Asynchronous, so the list changes only when the response arrives. A failed request, a
        // response that isSuccess rejects, or a missing countries key leaves the list untouched,
        // and errors are swallowed.
        ServiceRequest().get(ServerUrls.Countries, context, null, object : ServiceRequest.ServiceResponseHandler {
            override fun onSuccess(jsonObject: JSONObject) {
                try {
                    if (ServiceRequest.isSuccess(jsonObject)) {
                        val data = jsonObject.getJSONObject("data")
                        if (data != null) {
                            val jsonArray = data.getJSONArray("countries")
                            DataManager.instance.updateCountries(context, jsonArray)
                        }
                    }
                } catch (ignore: Exception) {

                }

            }

            override fun onFailure(error: String) {

            }
        })
    }

    @Throws(JSONException::class)
    fun updateCountries(context: Context, jsonArray: JSONArray) {
        // Clears the list and saves the raw JSON before parsing items, so a malformed element
        // throws mid-loop with the full array already saved and the list only partly filled.
        this.countries.clear()
        PrefUti.setCountries(context, jsonArray.toString())
        val len = jsonArray.length()
        for (i in 0 until len) {
            this.countries.add(SUserCountry(jsonArray.getJSONObject(i)))
        }
    }

    /**
     * Builds a new empty list on every call, so no state is shared between callers.
     */
    fun paidCategories(): ArrayList<CategoryItem> {
        val list = ArrayList<CategoryItem>()
        return list
    }

    /**
     * Stops at the first purchased item; with an empty list from paidCategories the loop does not
     * run and false is returned.
     */
    fun isAnyItemPurchased(context: Context): Boolean {
        var isAnyItemPurchased = false
        val items = paidCategories()
        for (item in items) {
            if (item.isPurchased(context)) {
                isAnyItemPurchased = true
                break
            }
        }
        return isAnyItemPurchased
    }

    fun moveToFreeBookCategoryList(context: ParentActivity) {
        ArrayList<Any>()
    }

    companion object {
        private var dataManager: DataManager? = null
        /**
         * Created on the first read and reused afterwards; dataManager is a var, so the elvis is
         * needed to return a non-null value.
         */
        val instance: DataManager
            get() {
                if (dataManager == null) {
                    dataManager = DataManager()
                }
                return dataManager ?: throw NullPointerException()
            }
    }

}
