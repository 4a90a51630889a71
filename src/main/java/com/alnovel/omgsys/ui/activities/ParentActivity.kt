/*
 * Open base activity whose overridable moveToFragment begins a transaction on the support fragment
 * manager.
 */
package com.alnovel.omgsys.ui.activities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

open class ParentActivity : FragmentActivity() {
    open fun moveToFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
    }
}
