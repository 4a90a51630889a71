/*
 * Drives the first-run launch with Robolectric, then starts the MainActivity that the splash
 * launched. It waits for the country data to arrive and prints the visible text of the main
 * container as an indented tree.
 */
package com.alnovel.omgsys

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way its user does, against the API stand-in: the Application, then
 * SplashActivity, English picked in the first-run dialog and Proceed; then prints what the main
 * screen shows. Not a test of its own (its name keeps it out of the test run): see the README.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppTest() {

    @Test
    fun start() {
        val splash = passFirstRunSplash(R.id.radio_english)
        // The intent the splash started is replayed to build MainActivity, so it gets the same
        // extras.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        waitUntil("the countries") { com.alnovel.omgsys.manager.DataManager.instance.countries.isNotEmpty() }
        println("== ${main.javaClass.simpleName}, tab ${main.m_nCurrentTab} shown, against ${api.baseUrl()}")
        print(main.findViewById(R.id.container), "")
    }

    private fun print(view: View, indent: String) {
        // An invisible or gone view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.text}")
        // Each level down adds two spaces of indent.
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
