/*
 * Edits the signed-in user's profile (name, mobile number, email, country and photo) and sends the
 * changes to the server. onCreateView inflates the layout into viewModel.rootView, fills the
 * fields from DataManager's stored user and builds the country spinner, whose selection sets
 * viewModel.sUserCountry. The photo goes from a camera-or-gallery dialog through a Dexter
 * permission check to an activity launch, and onActivityResult then sets viewModel.imageFile and
 * the preview. signPressed checks the fields, posts them with that image file and, on success,
 * stores the returned profile and restarts MainActivity. The view model carries the root view,
 * spinner, chosen country and image file between these steps.
 */
package com.alnovel.omgsys.ui.accountsettings

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProviders

import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.manager.DataManager
import com.alnovel.omgsys.model.SUser
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.util.PrefUti
import com.alnovel.omgsys.widgets.DefaultEditText
import com.alnovel.omgsys.widgets.DefaultTextView
import com.alnovel.omgsys.widgets.PButton
import com.alnovel.omgsys.widgets.ViewDialog
import com.bumptech.glide.Glide
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import de.hdodenhof.circleimageview.CircleImageView

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment keeps its views and picked values in AccountSettingsViewModel rather than in its
 * own fields, and overrides rootView() so BaseFragment and the callbacks here find the inflated
 * layout there.
 */
class AccountSettingsFragment : BaseFragment() {

    val OPEN_SETTINGS_CODE = 101
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against
     * ACTION_REQUEST_CAMERA and ACTION_REQUEST_GALLERY to tell a camera capture from a gallery
     * pick.
     */
    val ACTION_REQUEST_CAMERA = 1
    val ACTION_REQUEST_GALLERY = 2
    val ACTION_REQUEST_PIC_CROP = 3
    /**
     * Codes compared in onRequestPermissionsResult, one per runtime permission.
     */
    val PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 100
    val PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101
    val PERMISSIONS_REQUEST_CAMERA = 102

    companion object {
        /**
         * Factory with no arguments; the fragment needs no bundle because everything it shows
         * comes from DataManager.
         */
        fun newInstance() = AccountSettingsFragment()
    }

    /**
     * Assigned in onCreateView; every other method reads views and state through it, so none of
     * them may run before onCreateView.
     */
    private lateinit var viewModel: AccountSettingsViewModel
    // Holds the delayed spinner set-up, which is dropped when the view is destroyed first.
    private val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The order below matters: rootView and spinner must be set before updateBasicUI and
        // initializeSpinner, which read them from the view model.
        super.onCreateView(inflater, container, savedInstanceState)

        // ViewModelProviders scopes the model to this fragment, so it is reused across
        // configuration changes, while rootView and spinner are replaced on each inflation.
        viewModel = ViewModelProviders.of(this).get(AccountSettingsViewModel::class.java)

        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view to the container itself.
        viewModel.rootView = inflater.inflate(R.layout.account_settings_fragment, container, false) as ViewGroup
        viewModel.spinner = viewModel.rootView.findViewById(R.id.country_spinner)
        updateBasicUI()
        initializeSpinner()

        return viewModel.rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    /**
     * Spinner entries are built in the same order as DataManager.instance.countries, so spinner
     * position i always stands for countries[i]; both the listener and the saved-country lookup
     * depend on that.
     */
    private fun initializeSpinner() {

        val spinnerArray = ArrayList<String>()
        for (i in 0 until DataManager.instance.countries.size) {
            val item = DataManager.instance.countries[i]
            // Each label is the country name followed by six spaces, used only for display; the
            // selected Country object is taken from the list, not parsed from this text.
            spinnerArray.add("" + item.name + "      ")
        }
        val firstadapter = ArrayAdapter(
            context!!,
            android.R.layout.simple_spinner_dropdown_item,
            spinnerArray
        )
        viewModel.spinner.adapter = firstadapter
        // The selection listener is attached one second after the adapter is set, and the user's
        // saved country is selected right after it. That selection fires the listener (called
        // directly when the country is the one already selected, which setSelection doesn't
        // report), which fills the country and phone-code labels and sets viewModel.sUserCountry.
        handler.postDelayed({

            viewModel.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // The position indexes the countries list directly, relying on the one-to-one
                    // order set up above.
                    viewModel.sUserCountry = DataManager.instance.countries[position]

                    activity?.runOnUiThread {
                        // A null country or field leaves the label text null through the safe
                        // calls.
                        rootView()!!.findViewById<DefaultEditText>(R.id.country_label).setText(viewModel.sUserCountry?.name)
                        rootView()!!.findViewById<DefaultTextView>(R.id.number_label).setText(viewModel.sUserCountry?.phoneCode)
                    }
                }

                override fun onNothingSelected(arg0: AdapterView<*>) {}
            }

            //update set selection
            val user: SUser? = DataManager.instance.user(context!!)
            if (user != null) {
                // Linear search for the user's saved country; index stays null when the user has
                // no countryId or no country in the list has that id.
                var index: Int?=null
                for (i in DataManager.instance.countries.indices) {
                    if (user.countryId != null) {
                        if (DataManager.instance.countries[i].id == user.countryId)
                        {
                            index=i
                            break
                        }
                    }
                }
                // Example: ids [a, b, c] with the user on b give index 1. If the spinner already
                // shows 1, the listener is invoked by hand; otherwise setSelection(1) triggers it.
                // A null index never equals the Int position and fails the else check, so nothing
                // is selected.
                if (index == viewModel.spinner.selectedItemPosition) viewModel.spinner.onItemSelectedListener?.onItemSelected(viewModel.spinner, viewModel.spinner.selectedView, index, 0)
                else if (index!= null) viewModel.spinner.setSelection(index)
            }

        }, 1000)
    }

    override fun onDestroyView() {
        // The null token clears every pending callback and message on this handler, including the
        // one-second spinner set-up.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Fills the form from the stored user and wires the buttons; with no stored user every text
     * field is set to an empty string and no avatar is loaded.
     */
    override fun updateBasicUI() {
        super.updateBasicUI()

        val v = viewModel.rootView
        updateTitle(R.string.account_settings)

        v.findViewById<ImageButton>(R.id.back_image_view).setOnClickListener {
            pop()
        }

        v.findViewById<PButton>(R.id.register_button).setOnClickListener {
            registerPressed()
        }

        // The elvis operator makes this an empty string when there is no user or no mobile number,
        // so the template below never prints null.
        val number: String? = DataManager.instance.user(context!!)?.mobile ?: ""

        v.findViewById<DefaultEditText>(R.id.name_edit_text).setText(DataManager.instance.user(context!!)?.name ?: "")

        v.findViewById<DefaultEditText>(R.id.mobile_number).setText("$number")

        v.findViewById<DefaultEditText>(R.id.email_edit_text).setText(DataManager.instance.user(context!!)?.email ?: "")

        v.findViewById<ImageView>(R.id.selec_photo).setOnClickListener {
            selectPhoto()
        }

        if (DataManager.instance.user(context!!) != null) {
            // The avatar request options act as Glide defaults, applied when loading the user's
            // image path into the round logo view.
            Glide.with(this)
                .setDefaultRequestOptions(AppUtil.requestOptionsAvatar())
                .load(DataManager.instance.user(context!!)?.imagePath())
                .into(v.findViewById<CircleImageView>(R.id.logo_image_view))
        }
    }

    /**
     * Shows a two-item list in which index 0 goes to cameraIntent and index 1 to galleryIntent.
     * Both go through a permission check before anything is launched, and the Cancel button has no
     * listener, so it only closes the dialog.
     */
    private fun selectPhoto() {
        val items = arrayOf<CharSequence>(context!!.getString(R.string.camera), context!!.getString(R.string.gallery))
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(context!!.getString(R.string.choose_image))

        builder.setCancelable(true)
        builder.setPositiveButton(
            context?.getString(R.string.cancel),
            null)
        builder.setItems(items,
            DialogInterface.OnClickListener { dialog, item ->
                when (item) {
                    0 -> {
                        cameraIntent()
                    }
                    1 -> {
                        galleryIntent()
                    }
                }
            }).show()
    }

    /**
     * Reached only after cameraIntent finds every permission granted. The capture target is
     * created and stored in viewModel.imageFile before the camera starts, so onActivityResult can
     * find the picture there; any other failure, such as no app handling the capture action, is
     * only printed.
     */
    private fun chooseFromCamera() {
        try {
            // Replacing the VM policy with an empty one turns off StrictMode's checks.
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            try {

                viewModel.imageFile = createTemporaryFile("ProfileImage", ".jpg")
            } catch (e: Exception) {
                // Without a file to write to, the camera is not opened.
                AppUtil.displayToast(context!!, R.string.image_not_saved)
                return
            }

            // The camera app writes through a content URI that the app's file provider grants it.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context!!, context!!.packageName + ".fileprovider", viewModel.imageFile!!))
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, ACTION_REQUEST_CAMERA)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the system image picker straight away, with no permission check, and reports back
     * under ACTION_REQUEST_GALLERY.
     */
    private fun chooseFromGallery() {
        val gallerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        startActivityForResult(gallerIntent, ACTION_REQUEST_GALLERY)
    }

    /**
     * Matches the request code and reads only the first grant result, guarded by the size checks
     * because an interrupted request delivers an empty array.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            if (grantResults.size > 0) {
                val readStoragePermissionGranted =
                    grantResults.get(0) == PackageManager.PERMISSION_GRANTED
            }
        } else if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.size > 0) {
                val writeStoragePermissionGranted =
                    grantResults.get(0) == PackageManager.PERMISSION_GRANTED
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.size > 0) {
                val readStoragePermissionGranted =
                    grantResults.get(0) == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    private fun registerPressed() {
        signPressed()
    }

    /**
     * Reads the three text fields, with null text becoming an empty string, and takes the country
     * from the spinner selection. The number is saved to preferences before any check, so it is
     * stored even when validation fails. Checks run in order (email, then name, then country), and
     * the first failure shows its toast and sends nothing. For example, a valid email with an
     * empty name shows only invalid_name.
     */
    private fun signPressed() {

        val v = viewModel.rootView
        val name = if (v.findViewById<DefaultEditText>(R.id.name_edit_text).text == null) "" else v.findViewById<DefaultEditText>(
            R.id.name_edit_text
        ).text.toString()
        val number =
            if (v.findViewById<DefaultEditText>(R.id.mobile_number).text == null) "" else v.findViewById<DefaultEditText>(
                R.id.mobile_number
            ).text.toString()
        val email =
            if (v.findViewById<DefaultEditText>(R.id.email_edit_text).text == null) "" else v.findViewById<DefaultEditText>(
                R.id.email_edit_text
            ).text.toString()

        val countryId: String? = viewModel.sUserCountry?.id

        PrefUti.setSharedString(PrefUti.userNumber, number, context!!)

        // The server callbacks reach the fragment through this weak reference and test it for null
        // before touching the UI, so a pending request doesn't keep the fragment alive.
        val reference: WeakReference<AccountSettingsFragment> = WeakReference(this)

        if (!AppUtil.isValidEmail(email)) {
            AppUtil.displayToast(reference.get()?.context, R.string.invalid_email)
        } else if (isEmpty(name)) {
            AppUtil.displayToast(reference.get()?.context, R.string.invalid_name)
        } else if (isEmpty(countryId)) {
            AppUtil.displayToast(reference.get()?.context, R.string.require_country)
        } else {

            val request = ServiceRequest()

            val jsonObject = JSONObject()

            // An exception from put is swallowed, and the request goes out with whatever keys were
            // added before it.
            try {
                jsonObject.put("name", name)
                jsonObject.put("email", email)
                jsonObject.put("mobile", number)
                jsonObject.put("country_id", countryId)
            } catch (e: Exception) {
            }

            // The dialog can't be cancelled by the user; it is dismissed in both onSuccess and
            // onFailure.
            progressDialog = ViewDialog(activity!!)
            progressDialog?.setCancelable(false)
            progressDialog?.show()

            // post1 receives the JSON body, the same fields again as separate arguments, and
            // viewModel.imageFile, which is null when no photo was picked. This branch runs only
            // after isEmpty(countryId) returned false.
            request.post1(
                ServerUrls.update_Profile_Url, reference.get()?.context!!, jsonObject, viewModel.imageFile, name, email, number, countryId!!,
                object : ServiceRequest.ServiceResponseHandler {
                    override fun onSuccess(jsonObject: JSONObject) {

                        progressDialog?.dismiss()
                        try {
                            // ServiceRequest.isSuccess decides between storing the profile and
                            // showing the server's errorDescription text.
                            if (ServiceRequest.isSuccess(jsonObject)) {
                                if (reference.get() != null) {
                                    reference.get()?.activity?.runOnUiThread {
                                        try {

                                            // Stores the returned data object as the new profile,
                                            // then starts MainActivity with CLEAR_TOP and NEW_TASK
                                            // and finishes the current activity, so the user lands
                                            // on a fresh main screen.
                                            DataManager.instance.updateProfileData(reference.get()!!.context!!, jsonObject.getJSONObject("data"))
                                            val intent = Intent(reference.get()?.context!!, MainActivity::class.java)
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            startActivity(intent)
                                            activity?.finish()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            } else if (reference.get() != null) {
                                reference.get()?.activity?.runOnUiThread {
                                    try {
                                        AppUtil.displayToast(reference.get()?.context!!, jsonObject.getString("errorDescription"))
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Reached when isSuccess or something else outside the UI-thread
                            // blocks throws; those blocks run later and catch their own
                            // exceptions. The dialog is dismissed again and a generic connection
                            // error is shown.
                            progressDialog?.dismiss()

                            if (reference.get() != null) {
                                reference.get()?.activity?.runOnUiThread {
                                    try {
                                        AppUtil.displayToast(reference.get()?.activity, R.string.connection_error)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }

                    override fun onFailure(error: String) {

                        // The error text from the server layer is not shown; every failure gives
                        // the same connection_error toast.
                        progressDialog?.dismiss()

                        if (reference.get() != null) {
                            reference.get()?.activity?.runOnUiThread {
                                try {
                                    AppUtil.displayToast(reference.get()?.activity, R.string.connection_error)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                })


        }
    }

    override fun rootView(): ViewGroup? {
        // The base result is discarded; the view model's root view is always returned.
        super.rootView()
        return viewModel.rootView
    }

    @Throws(IOException::class)
    fun copyFile(
        sourceFile: File?,
        destFile: File
    ) {
        // Missing parent folders and the destination file are created first; an existing
        // destination is overwritten from its start.
        if (!destFile.parentFile.exists()) destFile.parentFile.mkdirs()
        if (!destFile.exists()) {
            destFile.createNewFile()
        }
        var source: FileInputStream? = null
        var destination: FileOutputStream? = null
        source = FileInputStream(sourceFile)
        destination = FileOutputStream(destFile)
        val buffer = ByteArray(1024)
        var length: Int
        // Copies 1024 bytes at a time until read returns -1 at the end of the source.
        while (source.read(buffer).also { length = it } > 0) {
            destination.write(buffer, 0, length)
        }
        source.close()
        destination.close()
    }

    //region image Result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // Gallery result: saveImageToFile first points imageFile at the picked file's resolved
        // path and shows it. The UI-thread block then decodes the picture and replaces imageFile
        // with a re-encoded copy. When that block finishes, imageFile is camera.png in
        // externalCacheDir, or null if decoding failed.
        if (requestCode == ACTION_REQUEST_GALLERY) {
            if (resultCode == RESULT_OK && data != null) {

                val selectedImageUri = data.data!!

                saveImageToFile(AppUtil.getPath(context!!, selectedImageUri),false)

                activity?.runOnUiThread {

                    try {
                        viewModel.imageFile = createTemporaryFile("ProfileImage", ".jpg")

                        getRealPathFromURI(selectedImageUri)

                        val bitmap = uriToBitmap(selectedImageUri)
                        // The fixed name means each pick overwrites the previous copy.
                        val imageFile = File(context!!.externalCacheDir, "camera.png")
                        imageFile.createNewFile()
                        val os: OutputStream = BufferedOutputStream(FileOutputStream(imageFile))
                        // Re-encoded as JPEG at quality 70, whatever the source format. The stream is
                        // closed even when compressing throws.
                        os.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 70, it) }

                        imageFile.let { viewModel.imageFile = it }
                    } catch (e: Throwable) {
                        // A picture that can't be read or re-encoded (too large, say) is not sent.
                        viewModel.imageFile = null
                        AppUtil.displayToast(context!!, R.string.image_not_saved)
                        return@runOnUiThread
                    }

                    // The preview is loaded from the picked content URI, not from the re-encoded
                    // file.
                    Glide.with(context!!)
                        .setDefaultRequestOptions(AppUtil.requestOptions())
                        .load(selectedImageUri)
                        .into(rootView()!!.findViewById<CircleImageView>(R.id.logo_image_view))
                }
            }
        } else if (requestCode == ACTION_REQUEST_CAMERA) {
            // Camera result: the photo was written to the file created in chooseFromCamera. When
            // data is non-null, saveImageToFile re-points imageFile at that same path and loads a
            // preview. When data is null, only the existence check below runs, and it shows the
            // photo when the file is there.
            if (resultCode == RESULT_OK) {

                if (data != null) {
                    viewModel.m_uriImageFile = null
                    saveImageToFile(viewModel.imageFile!!.absolutePath, true)
                }

                if (viewModel.imageFile != null && viewModel.imageFile?.exists()!!) {

                    activity?.runOnUiThread {
                        Glide.with(context!!)
                            .setDefaultRequestOptions(AppUtil.requestOptionsAvatar())
                            .load(viewModel.imageFile)
                            .into(rootView()!!.findViewById<CircleImageView>(R.id.logo_image_view))
                    }
                }
            }
        }

    }

    /**
     * MediaStore.Images.Media.getBitmap decodes the whole image through the content resolver at
     * full size and throws IOException when the URI can't be opened.
     */
    @Throws(IOException::class)
    private fun uriToBitmap(selectedFileUri: Uri):Bitmap {
        return MediaStore.Images.Media.getBitmap(context!!.contentResolver, selectedFileUri)
    }

    /**
     * Queries the media DATA column and returns a File for the first row's path, or null when the
     * query returns no cursor or no rows; the cursor is closed on both paths.
     */
    private fun getRealPathFromURI(contentURI: Uri): File? {
        val projection = arrayOf(MediaStore.Images.ImageColumns.DATA)
        val cursor = context!!.contentResolver.query(contentURI, projection, null, null, null)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val path = cursor.getString(cursor.getColumnIndex(projection[0]))
                cursor.close()
                return File(path)
            }
            cursor.close()
        }

        return null
    }

    /**
     * Points imageFile at the given path without copying or checking that the file exists, and
     * loads a preview from that path on the UI thread when the fragment is still attached. The
     * camera flag is not read.
     */
    private fun saveImageToFile(imagePath: String, camera: Boolean) {


        try {

            var file = File(imagePath)



            viewModel.imageFile = file
            if (activity != null)
                activity?.runOnUiThread {
                    Glide.with(context!!)
                        .setDefaultRequestOptions(AppUtil.requestOptions())
                        .load(imagePath)
                        .into(rootView()!!.findViewById<CircleImageView>(R.id.logo_image_view))
                }


        } catch (ex: Exception) {

            AppUtil.displayToast(context!!, "Exexption EXP")
        }


    }

    @Throws(Exception::class)
    private fun createTemporaryFile(part: String, ext: String): File {
        // Files go in a camera folder under the app's external cache directory, which is created
        // on first use.
        val tempDir = File(context!!.externalCacheDir, "camera")
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }

        // createTempFile builds a new, empty file whose name is the prefix, a generated string and
        // the suffix, so repeated captures don't collide.
        return File.createTempFile(part, ext, tempDir)
    }

    fun getProfileImagesPath(context: Context): String {
        // Only builds the path string under the app's external files directory; the folders are
        // not created here.
        return context.getExternalFilesDir(null)!!.absolutePath + "/Assets/Profiles/FullSizeImages"
    }
    //endregion


    //region image permission

    private fun openSettings() {
        // Opens this app's details page in system settings by passing a package: URI built from
        // the app's package name.
        val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri: Uri = Uri.fromParts("package", context!!.packageName, null)
        intent.setData(uri)
        startActivityForResult(intent, OPEN_SETTINGS_CODE)
    }

    /**
     * Shown when a permission is permanently denied, since the system will not ask again; "Goto
     * Settings" closes the dialog and opens the app's settings page.
     */
    private fun showSettingsDialog() {

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
        builder.setTitle("Need Permissions")


        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.")
        builder.setPositiveButton("Goto Settings", DialogInterface.OnClickListener { dialog, which ->
            dialog.cancel()
            openSettings()
        })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
        builder.show()
    }

    private fun galleryIntent() {
        // Asks for both storage permissions. onSameThread delivers the listener on the calling
        // thread, and the picker opens only when all of them are granted.
        Dexter.withActivity(activity!!)
            .withPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        // Below KitKat only the GET_CONTENT chooser is used; resolveActivity
                        // checks for a handling app before launching.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            try {
                                var intent = Intent()
                                intent.setType("image/*")
                                intent.setAction(Intent.ACTION_GET_CONTENT)
                                if (intent.resolveActivity(context!!.packageManager) != null) {
                                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACTION_REQUEST_GALLERY)
                                } else {
                                    AppUtil.displayToast(activity!!, "No App found for this!")
                                }

                            } catch (e: Exception) {
                                AppUtil.displayToast(activity, "No App found for this!")
                            }
                        } else {

                            // From KitKat on, PICK on the external images URI is tried first. It
                            // falls back to the GET_CONTENT chooser, and a toast is shown when no
                            // app handles either.
                            var intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            if (intent.resolveActivity(context!!.packageManager) != null) {
                                startActivityForResult(intent, ACTION_REQUEST_GALLERY)
                            } else {
                                intent = Intent()
                                intent.setType("image/*")
                                intent.setAction(Intent.ACTION_GET_CONTENT)
                                if (intent.resolveActivity(context!!.packageManager) != null) {
                                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACTION_REQUEST_GALLERY)
                                } else {
                                    AppUtil.displayToast(activity, "No App found for this!")
                                }
                            }

                        }
                    }

                    // Checked independently of the granted branch, so if one permission is granted
                    // and another permanently denied, only the settings dialog appears.
                    if (report.isAnyPermissionPermanentlyDenied) {
                        showSettingsDialog()
                    }
                }

                // Continuing the token shows the system prompt again without a custom explanation.
                override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>, token: PermissionToken) {
                    token.continuePermissionRequest()
                }
            }).onSameThread()
            .check()
    }

    /**
     * Same flow as galleryIntent, but it also asks for CAMERA. When all three permissions are
     * granted, chooseFromCamera runs, and any exception from the listener's work is swallowed.
     */
    private fun cameraIntent() {

        Dexter.withActivity(activity!!)
            .withPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {

                    try {
                        if (report.areAllPermissionsGranted()) {
                            chooseFromCamera()
                        }

                        if (report.isAnyPermissionPermanentlyDenied) {
                            showSettingsDialog()
                        }
                    } catch (e: Exception) {

                    }

                }

                override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>, token: PermissionToken) {
                    token.continuePermissionRequest()
                }
            }).onSameThread()
            .check()
    }

    //endregion image permission
}
