/*
 * Base ViewModel holding a lateinit root ViewGroup; reading it before it is assigned throws.
 */
package com.alnovel.omgsys.model

import android.view.ViewGroup
import androidx.lifecycle.ViewModel

open class FragmetBaseViewModel : ViewModel() {
     lateinit var rootView:ViewGroup
}
