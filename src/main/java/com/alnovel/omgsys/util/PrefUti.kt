/*
 * Keeps login state, login info, locale, country and alert flags in the app's default
 * SharedPreferences under fixed private keys, through four generic get and set helpers. Every
 * setter calls commit, so each write finishes synchronously on the calling thread. Login info is
 * stored as a JSON string and parsed again on each read. Some key names are public through
 * read-only properties.
 */
package com.alnovel.omgsys.util

import android.content.Context
import android.preference.PreferenceManager
import org.json.JSONObject

object PrefUti {
    private val isArabicLanguage = "isArabicLanguage"
    private val isLogin = "isLogin"
    private val isRememberMe = "isRememberMe"

    private val isAlertSelectedOnce = "isAlertSelectedOnce"

    private val loginInfoKey = "loginInfo"
    private val localeKey = "locale"
    private val countriesKey = "countries"
    private val UserNumber="usernumber"
    private val PDF_BOOK_MARKS="PDF_BOOK_MARKS"
    private val Token="<API_TOKEN>"
    val prayCounter="prayCounter"


    val userNumber: String
        get() = UserNumber

    val pDF_BOOK_MARKS: String
        get() = PDF_BOOK_MARKS

    val token: String
        get() = Token




    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON; parse
     * errors are only printed.
     */
    fun getLoginInfo(context: Context): JSONObject? {
        val userInfo = getSharedString(loginInfoKey, null, context)
        if (userInfo != null) {
            try {
                return JSONObject(userInfo)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return null

    }

    fun getCountries(context: Context): String? {
        // Falls back to "en" when unset, the same default getLocale uses.
        return getSharedString(countriesKey, "en", context)
    }

    fun setCountries(context: Context, locale: String) {
        setSharedString(countriesKey, locale, context)
    }

    fun getLocale(context: Context): String? {
        return getSharedString(localeKey, "en", context)
    }

    fun setLocale(context: Context, locale: String) {
        setSharedString(localeKey, locale, context)
    }

    fun isLogin(context: Context?): Boolean {
        // A null context reads as logged out.
        return if (context == null) false else getSharedBoolean(isLogin, false, context)
    }

    fun setRememberMe(context: Context, remember: Boolean) {
        setSharedBoolean(isRememberMe, remember, context)
    }

    fun isRememberMe(context: Context): Boolean {
        // The default is true, so remember-me counts as on until it is explicitly set false.
        return getSharedBoolean(isRememberMe, true, context)
    }

    fun setLogin(context: Context, login: Boolean) {
        setSharedBoolean(isLogin, login, context)
    }

    /**
     * Passing null stores a null string, which removes the entry, so getLoginInfo then returns
     * null.
     */
    fun setLoginInfo(context: Context, logininfo: JSONObject?) {
        if (logininfo != null) {

            setSharedString(loginInfoKey, logininfo.toString(), context)
        } else {
            setSharedString(loginInfoKey, null, context)
        }

    }


    fun isLanguageAlertShownOnce(context: Context): Boolean {
        return getSharedBoolean(isAlertSelectedOnce, false, context)
    }

    fun setLanguageAlertShownOnce(context: Context) {
        // This only ever writes true; no method here resets the flag.
        setSharedBoolean(isAlertSelectedOnce, true, context)
    }

    fun isArabicLanguage(context: Context): Boolean {
        return getSharedBoolean(isArabicLanguage, false, context)
    }

    fun setLanguage(context: Context, isArabic: Boolean?) {
        // Callers must pass a non-null value, because null throws through the non-null assertion.
        setSharedBoolean(isArabicLanguage, isArabic!!, context)
    }


    fun setSharedString(key: String, value: String?, context: Context) {

        // Opens the default preferences on each call and writes synchronously with commit.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit()
    }

    fun getSharedString(key: String, defaultString: String?, context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultString)
    }


    fun setSharedBoolean(key: String, value: Boolean, context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit()
    }

    fun getSharedBoolean(key: String, defaultValue: Boolean, context: Context): Boolean {
        // Returns defaultValue when the key is absent, so each caller's default decides the
        // first-run behaviour.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue)
    }
}
