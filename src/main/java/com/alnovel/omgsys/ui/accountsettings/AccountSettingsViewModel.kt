/*
 * Holds account settings state: a country spinner, an optional country value, and one image kept
 * as encoded text, a Uri and a File.
 */
package com.alnovel.omgsys.ui.accountsettings

import android.net.Uri
import com.alnovel.omgsys.model.FragmetBaseViewModel
import com.alnovel.omgsys.model.SUserCountry
import com.alnovel.omgsys.widgets.SSpinner
import java.io.File

class AccountSettingsViewModel : FragmetBaseViewModel() {
    lateinit var spinner: SSpinner
    var sUserCountry: SUserCountry? = null

    var encodedImage: String? = null
    var m_uriImageFile: Uri? = null
    var imageFile: File? = null
}
