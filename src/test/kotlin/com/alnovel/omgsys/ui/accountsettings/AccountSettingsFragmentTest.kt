/*
 * Walks a signed-in user through the account settings form. The form opens from the settings tab
 * and fills from the stored user and the country list. A photo is taken by camera or picked from
 * the gallery, and the renamed user is sent with the picked picture. The uploaded bytes are
 * compared with what the stub server then serves, and the update ends by starting MainActivity.
 */
package com.alnovel.omgsys.ui.accountsettings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.manager.DataManager
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AccountSettingsFragmentTest : AppTest() {

    @Test
    fun formShowsTheStoredUserAndAPickedPhotoIsSentWithTheUpdate() {
        // The country list must be loaded first, because the form uses it to show the user's
        // country name and phone code.
        waitUntil("countries") { DataManager.instance.countries.size == 3 }
        signIn()
        val main = startMain()
        main.findViewById<View>(R.id.navigation_settings).performClick()
        // leaving the form within a second of opening it is safe
        main.findViewById<View>(R.id.account_settings_layout).performClick()
        main.supportFragmentManager.executePendingTransactions()
        main.onBackPressed()
        // This second lets any work due after the tap run once the form has already gone.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        main.findViewById<View>(R.id.account_settings_layout).performClick()
        main.supportFragmentManager.executePendingTransactions()
        val form = (main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as AccountSettingsFragment).view!!
        // Another second lets the form fill its fields before they are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("Demo User", form.findViewById<EditText>(R.id.name_edit_text).text.toString())
        assertEquals("demo@example.com", form.findViewById<EditText>(R.id.email_edit_text).text.toString())
        assertEquals("Northland", form.findViewById<EditText>(R.id.country_label).text.toString())
        assertEquals("+901", form.findViewById<TextView>(R.id.number_label).text.toString())

        // The camera is handed a content URI that it may write to.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        form.findViewById<View>(R.id.selec_photo).performClick()
        // Item 0 of the photo chooser dialog is the camera; item 1 below is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val camera = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("content", camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.scheme)
        assertTrue(camera.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)

        // A gallery of the user's photos that answers with a small real picture.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Gallery" } })
        // An 8x8 black PNG written into the app cache is what the gallery returns, as a file URI.
        val picture = File(app.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture)

        form.findViewById<View>(R.id.selec_photo).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val preview = form.findViewById<ImageView>(R.id.logo_image_view)
        // Shown once the picture is decoded: a bitmap from no resource (not the placeholder).
        waitUntil("preview") { (preview.drawable as? BitmapDrawable)?.let { shadowOf(it.bitmap).createdFromResId } == -1 }

        form.findViewById<EditText>(R.id.name_edit_text).setText("Demo Renamed")
        form.findViewById<View>(R.id.register_button).performClick()
        waitUntil("update") { DataManager.instance.user(app)!!.name == "Demo Renamed" }
        // camera.png in the external cache is taken as the uploaded file; matching bytes at the
        // stub's photos/1.jpg show it was sent whole, and the stored user's image must point
        // there.
        val sent = File(app.externalCacheDir, "camera.png").readBytes()
        assertArrayEquals(sent, URL(api.baseUrl() + "/photos/1.jpg").readBytes())
        assertEquals(api.baseUrl() + "/photos/1.jpg", DataManager.instance.user(app)!!.image)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
