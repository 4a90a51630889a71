/*
 * Application subclass that, on process start, stores itself in the companion field for global
 * access, applies the default locale through DataManager, and then starts fetching the country
 * list.
 */
package com.alnovel.omgsys

import android.app.Application
import android.content.Context
import android.util.Log

import com.alnovel.omgsys.manager.DataManager

class SirahApp : Application() {

    companion object {
        lateinit var application: SirahApp
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("Application", "Started")
        application = this
        DataManager.instance.updateLanguage(this, DataManager.instance.defaultLocale(this))
        // init any data
        DataManager.instance.fetchCountries(this)


    }
}
