/*
 * Shows the login screen by placing a fresh LoginFragment in the activity's container.
 */
package com.alnovel.omgsys.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.activities.ui.login.LoginFragment

/**
 * Hosts LoginFragment in fragment_layout_main, the container BaseFragment.moveToFragment replaces.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Only on first creation; after a recreation the fragment manager restores the fragment
        // itself, and replacing it here would discard that restored state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout_main, LoginFragment.newInstance())
                .commit()
        }
    }
}
