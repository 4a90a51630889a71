/*
 * Holds state for the account-creation screen: the chosen image as a Uri, a File and an encoded
 * string, the selected country, and a spinner that must be assigned before it is read.
 */
package com.alnovel.omgsys.activities.ui.createaccount

import android.net.Uri

import com.alnovel.omgsys.model.FragmetBaseViewModel
import com.alnovel.omgsys.model.SUserCountry
import com.alnovel.omgsys.widgets.SSpinner

import java.io.File

class CreateNewAccountViewModel: FragmetBaseViewModel() {

    var m_uriImageFile: Uri? = null
    lateinit var spinner: SSpinner
    var sUserCountry: SUserCountry? = null
    var imageFile: File? = null
    var encodedImage: String? = null


}
