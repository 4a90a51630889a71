/*
 * Extends FragmetBaseViewModel with a fixed home message, exposed as read-only LiveData while its
 * mutable holder stays private.
 */
package com.alnovel.omgsys.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alnovel.omgsys.model.FragmetBaseViewModel

class HomeViewModel : FragmetBaseViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
}
