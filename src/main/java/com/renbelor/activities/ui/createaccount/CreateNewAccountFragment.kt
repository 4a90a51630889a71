/*
 * Runs the sign-up screen: it shows a country picker, a form and an optional profile-picture flow,
 * and posts the form to the register endpoint. All shared state lives in the view model: the
 * inflated root view, the spinner, the chosen country and the picture file. onCreateView must set
 * the view model's root view before updateBasicUI and initializeSpinner run, because both read it.
 * A register press checks the fields, shows a blocking progress dialog and sends JSON through
 * ServiceRequest. On success it saves the login data and restarts SplashActivity; otherwise it
 * shows a toast. For the picture, Dexter first checks permissions, then the camera or gallery is
 * launched, and onActivityResult records the chosen file in viewModel.imageFile.
 */
package com.renbelor.activities.ui.createaccount

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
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

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProviders

import com.alnovel.omgsys.R
import com.alnovel.omgsys.activities.ui.createaccount.CreateNewAccountViewModel
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.manager.DataManager
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.ui.activities.SplashActivity
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.util.PrefUti
import com.alnovel.omgsys.widgets.DefaultEditText
import com.alnovel.omgsys.widgets.DefaultTextView
import com.alnovel.omgsys.widgets.PButton
import com.alnovel.omgsys.widgets.ViewDialog
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.File
import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps its views in the view model rather than in fields, so every method reaches them through
 * viewModel.rootView.
 */
class CreateNewAccountFragment : BaseFragment() {

    companion object {
        /**
         * Takes no arguments, so the new fragment starts with no country, picture or form data.
         */
        fun newInstance() = CreateNewAccountFragment()
    }

    /**
     * Set in onCreateView. Reading it earlier, for example through rootView(), throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: CreateNewAccountViewModel

    /**
     * Request code used when the app-details settings screen is opened. onActivityResult only
     * matches the gallery and camera codes, so coming back from settings starts nothing.
     */
    val OPEN_SETTINGS_CODE = 101

    /**
     * Request codes for startActivityForResult, compared against requestCode in onActivityResult.
     */
    val ACTION_REQUEST_CAMERA = 0x1
    val ACTION_REQUEST_GALLERY = 0x2
    val ACTION_REQUEST_PIC_CROP = 0x3

    /**
     * Request codes compared in onRequestPermissionsResult.
     */
    val PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 100
    val PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101
    val PERMISSIONS_REQUEST_CAMERA = 102

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Scoped to this fragment, so the same view model instance is returned while the fragment
        // lives.
        viewModel = ViewModelProviders.of(this).get(CreateNewAccountViewModel::class.java)
        // attachToRoot is false because the container adds the view that onCreateView returns.
        viewModel.rootView = inflater.inflate(R.layout.create_new_account_fragment, container, false) as ViewGroup
        viewModel.spinner = viewModel.rootView.findViewById(R.id.country_spinner)
        updateBasicUI()
        initializeSpinner()
        return viewModel.rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    private fun initializeSpinner() {
        var arrayList = ArrayList<String>()
        // With an empty list the spinner stays empty, the listener never fires, and signPressed
        // uses the default country.
        DataManager.instance.countries.forEach {
            // Names are added in the same order as DataManager's countries, so an adapter position
            // is also an index into that list. For example, position 2 maps to countries[2].
            arrayList.add(it.name + "      ")
        }
        // context!! throws if the fragment is not attached at this point.
        val arrayAdapter = ArrayAdapter<String>(context!!, android.R.layout.simple_spinner_dropdown_item, arrayList)
        viewModel.spinner.setAdapter(arrayAdapter)

        // The selection listener is attached after a delay so the initial selection is not handled immediately
        Handler().postDelayed({
            viewModel.spinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }

                    override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                        // Uses the adapter position as an index into the same countries list,
                        // which holds only while that list has not changed since the adapter was
                        // built.
                        viewModel.sUserCountry = DataManager.instance.countries.get(position)
                        // The country is stored even when activity is null; only the two labels
                        // are left unchanged then.
                        activity?.runOnUiThread {
                            // The country label gets the plain name, without the padding the
                            // spinner entries carry.
                            rootView()!!.findViewById<DefaultEditText>(R.id.country_label).setText(
                                viewModel.sUserCountry?.name
                            )
                            rootView()!!.findViewById<DefaultTextView>(R.id.number_label).setText(
                                viewModel.sUserCountry?.phoneCode
                            )
                        }
                    }
                }
        }, 1000)

    }

    /**
     * Called from onCreateView after the root view is set. It wires the back, login and register
     * actions and styles the header.
     */
    override fun updateBasicUI() {
        super.updateBasicUI()
        val view: View = viewModel.rootView
        updateTitle(R.string.creating_new_account)
        view.findViewById<ImageButton>(R.id.back_image_view).setOnClickListener {
            pop()
        }
        view.findViewById<ConstraintLayout>(R.id.login_container).setOnClickListener {
            openLoginActivity()
        }
        view.findViewById<PButton>(R.id.register_button).setOnClickListener {
            registerPressed()
        }

        // Swaps the back button image for the mirrored drawable and makes the header title white.
        view.findViewById<ImageButton>(R.id.back_image_view).setImageDrawable(
            ContextCompat.getDrawable(
                context!!, R.drawable.login_back_mirrored
            )
        )

        view.findViewById<DefaultTextView>(R.id.header_title_text_view)
            .setTextColor(ContextCompat.getColor(context!!, R.color.white))
    }

    private fun chooseFromCamera() {
        val intent: Intent?
        try {
            // Sets a VM policy built with no detections, which clears any VM-policy checks
            // StrictMode had for the process.
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
            intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            try {
                // The file is kept in the view model so onActivityResult can still find it after
                // the camera app returns.
                viewModel.imageFile = createTemporaryFile("ProfileImage", ".jpg")
            } catch (exception: Exception) {
                // Without a new file the camera is not opened, so no earlier picture is overwritten.
                AppUtil.displayToast(context!!, R.string.image_not_saved)
                return
            }
            // The camera app writes through a content URI that the app's file provider grants it.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context!!, context!!.packageName + ".fileprovider", viewModel.imageFile!!))
            // Lets the camera app write to the content URI passed in EXTRA_OUTPUT.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, ACTION_REQUEST_CAMERA)
        } catch (e: Exception) {
            // Other failures are only printed, with no toast. Examples are FileProvider rejecting
            // a path outside its configured roots, or no activity handling the capture intent.
            e.printStackTrace()
        }

    }

    /**
     * Starts the picker directly, with no permission check. The result arrives in onActivityResult
     * under ACTION_REQUEST_GALLERY.
     */
    private fun chooseFromGallery() {
        startActivityForResult(
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            ACTION_REQUEST_GALLERY
        )
    }

    /**
     * For each known code, only grantResults[0] is read, and an empty result array is skipped.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            if (grantResults.size > 0) {
                when (grantResults[0]) {
                    PackageManager.PERMISSION_GRANTED -> {

                    }
                    PackageManager.PERMISSION_DENIED -> {
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.size > 0) {
                when (grantResults[0]) {
                    PackageManager.PERMISSION_GRANTED -> {

                    }
                    PackageManager.PERMISSION_DENIED -> {
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.size > 0) {
                when (grantResults[0]) {
                    PackageManager.PERMISSION_GRANTED -> {

                    }
                    PackageManager.PERMISSION_DENIED -> {
                    }
                }
            }
        }
    }

    /**
     * The register button and signPressed share one path.
     */
    private fun registerPressed() {
        signPressed()
    }

    private fun signPressed() {
        val view = viewModel.rootView

        // A field with null text is read as an empty string, so the checks below never meet null.
        val password = view.findViewById<DefaultEditText>(R.id.password_label).text?.toString() ?: ""
        val confirmPassword = view.findViewById<DefaultEditText>(R.id.confirm_password_label).text?.toString() ?: ""

        val name = view.findViewById<DefaultEditText>(R.id.name_edit_text).text?.toString() ?: ""
        val mobile = view.findViewById<DefaultEditText>(R.id.mobile_number).text?.toString() ?: ""
        val email = view.findViewById<DefaultEditText>(R.id.email_edit_text).text?.toString() ?: ""
        // Falls back to the string "1" when no country has been picked from the spinner.
        val country = if (viewModel.sUserCountry != null) viewModel.sUserCountry?.id else "1"


        // The network callbacks hold only this weak reference, so get() can return null once the
        // fragment is gone; hence the ?. chains below.
        val weakReferenceMe = WeakReference(this)


        // Checks run in this order: email, then password, then name. The first failure shows its
        // toast and returns before any request is built. Example: a valid email with password
        // "abc" and confirmation "abd" stops at the password check.
        if (!AppUtil.isValidEmail(email)) {
            AppUtil.displayToast(weakReferenceMe.get()?.context, R.string.invalid_email)
            return
        }

        // Rejects an empty password and any confirmation that differs from it.
        if (isEmpty(password) || password != confirmPassword) {
            AppUtil.displayToast(weakReferenceMe.get()?.context, R.string.require_password)
            return
        }

        if (isEmpty(name)) {
            AppUtil.displayToast(weakReferenceMe.get()?.context, R.string.invalid_name)
            return
        }

        val request = ServiceRequest()
        val postData = JSONObject()
        try {
            postData.put("name", name)
            postData.put("email", email)
            // Sending password here is the same as sending confirmPassword, because the check
            // above has already required them to be equal.
            postData.put("password_confirmation", password)
            postData.put("mobile", mobile)
            postData.put("country_id", country)
            postData.put("password", password)
        } catch (e: Exception) {


        }
        // The dialog cannot be cancelled, so the form stays blocked until a callback dismisses it.
        progressDialog = ViewDialog(activity!!)
        progressDialog?.setCancelable(false)
        progressDialog?.show()

        // weakReferenceMe.get()?.context!! throws a NullPointerException if the fragment is
        // detached when the press is handled.
        request.post(ServerUrls.register_Url, weakReferenceMe.get()?.context!!, postData, object : ServiceRequest.ServiceResponseHandler {

            // The dialog is dismissed before the response is inspected, whatever the outcome.
            override fun onSuccess(jsonObject: JSONObject) {
                progressDialog?.dismiss()
                try {
                    if (ServiceRequest.isSuccess(jsonObject)) {
                        weakReferenceMe.get()?.activity?.runOnUiThread({
                            try {
                                // Login info and the login flag are saved before the token is
                                // read. If data.token is missing, the JSONException is printed in
                                // the catch below, while both earlier values stay saved.
                                PrefUti.setLoginInfo(weakReferenceMe.get()?.context!!, jsonObject)
                                PrefUti.setLogin(weakReferenceMe.get()?.context!!, true)
                                PrefUti.setSharedString(
                                    PrefUti.token,
                                    jsonObject.getJSONObject("data").getString("token"),
                                    weakReferenceMe.get()?.context!!
                                )

                                // Assigning flags replaces any existing flags with CLEAR_TOP, and
                                // addFlags then adds NEW_TASK on top.
                                var intent = Intent(weakReferenceMe.get()?.context!!, SplashActivity::class.java)
                                intent.putExtra(SplashActivity.isFromInternal, true)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                weakReferenceMe.get()?.startActivity(intent)
                                // The hosting activity is finished after SplashActivity starts, so
                                // back does not return to the sign-up form.
                                weakReferenceMe.get()?.activity?.finish()


                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        })
                    } else {
                        weakReferenceMe.get()?.activity?.runOnUiThread({
                            try {
                                // A response without errorDescription only prints the
                                // JSONException, and no toast appears.
                                var errorDescription: String = jsonObject.getString("errorDescription")
                                AppUtil.displayToast(weakReferenceMe.get()?.context!!, errorDescription)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        })
                    }
                } catch (ex: Exception) {
                    // Reached if ServiceRequest.isSuccess or runOnUiThread throws. Dismissing the
                    // already dismissed dialog again shows a generic connection error instead.
                    progressDialog?.dismiss()
                    weakReferenceMe.get()?.activity?.runOnUiThread({
                        try {
                            AppUtil.displayToast(
                                weakReferenceMe.get()?.activity,
                                R.string.connection_error
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    })
                }
            }

            // The error text is not shown; the user sees the same connection error toast as above.
            override fun onFailure(error: String) {
                progressDialog?.dismiss()
                weakReferenceMe.get()?.activity?.runOnUiThread({
                    try {
                        AppUtil.displayToast(weakReferenceMe.get()?.activity, R.string.connection_error)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                })
            }
        })
    }

    /**
     * The result of super.rootView() is discarded, and the view model's root view is always
     * returned.
     */
    override fun rootView(): ViewGroup? {
        super.rootView()
        return viewModel.rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ACTION_REQUEST_GALLERY) {
            if (resultCode == RESULT_OK && data != null) {
                // Throws if the picker reports RESULT_OK with no URI.
                val picUri = data.data!!
                // Passes the path that AppUtil.getPath resolves for the URI. The picture is only
                // recorded, not copied.
                saveImageToFile(AppUtil.getPath(context!!, picUri), false)
            }
        } else if (requestCode == ACTION_REQUEST_CAMERA && resultCode == RESULT_OK && data != null){
            // The camera writes the picture to the file prepared in chooseFromCamera, so the path
            // comes from viewModel.imageFile rather than from data.
            viewModel.m_uriImageFile = null
            // The camera branch runs only when data is non-null, even though the path comes from
            // the prepared file.
            val picturePath = viewModel.imageFile?.absolutePath
            saveImageToFile(picturePath!!, true)
        }

    }

    /**
     * Wraps the path in a File and stores it as viewModel.imageFile. The file is not read, checked
     * for existence or copied here.
     */
    private fun saveImageToFile(path: String, isFromCamera: Boolean) {
        try {
            var imageFile = File(path)
            viewModel.imageFile = imageFile
        } catch (ex: Exception) {
            AppUtil.displayToast(context!!, "Exexption EXP")
        }
    }


    private fun createTemporaryFile(part: String, ext: String): File {
        // The directory comes from getProfileImagesPath, and mkdirs creates any missing parents.
        val tempDir = File(getProfileImagesPath(context!!))
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }

        // createTempFile puts a generated number between prefix and suffix, for example
        // ProfileImage123456.jpg. It throws IOException if the directory cannot be used, and
        // chooseFromCamera catches that.
        return File.createTempFile(part, ext, tempDir)
    }

    fun getProfileImagesPath(context: Context): String {
        val tempDir = Environment.getExternalStorageDirectory()
        // Builds the path the external storage root, then /Android/data/, the package name, and
        // /Assets/Profiles/FullSizeImages.
        return tempDir.path + "/Android/data/" + context.packageName + "/Assets/Profiles/FullSizeImages"
    }

    // navigating user to app settings
    private fun openSettings() {
        // A "package" URI with this app's package name opens this app's details page rather than a
        // general settings list.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", context!!.packageName, null)
        intent.data = uri
        startActivityForResult(intent, OPEN_SETTINGS_CODE)
    }

    /**
     * Both buttons close the dialog; only the positive one goes on to open settings.
     */
    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle("Need Permissions")
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.")
        builder.setPositiveButton("Goto Settings",
            DialogInterface.OnClickListener { dialog, which ->
                dialog.cancel()
                openSettings()
            })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
        builder.show()
    }


    private fun galleryIntent() {
        // Asks for both storage permissions at once. onSameThread delivers the listener on the
        // calling thread.
        Dexter.withActivity(activity!!)
            .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        // Before KitKat only an ACTION_GET_CONTENT chooser is tried.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            try {
                                val intent = Intent()
                                intent.setType("image/*")
                                intent.setAction(Intent.ACTION_GET_CONTENT)

                                // resolveActivity guards against starting an intent no installed
                                // app handles.
                                if (intent.resolveActivity(context!!.packageManager) != null) {
                                    startActivityForResult(
                                        Intent.createChooser(intent, "Select Picture"),
                                        ACTION_REQUEST_GALLERY
                                    )
                                } else {
                                    AppUtil.displayToast(activity!!, "No App found for this!")
                                }

                            } catch (exception: Exception) {
                                AppUtil.displayToast(activity, "No App found for this!")
                            }


                        } else {
                            // From KitKat on, ACTION_PICK on the external media store is
                            // tried first, then an ACTION_GET_CONTENT chooser. Each launch
                            // returns, and the toast shows only when no app handles either one.
                            val intent = Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            )
                            if (intent.resolveActivity(context!!.packageManager) != null) {
                                startActivityForResult(intent, ACTION_REQUEST_GALLERY)
                                return
                            }
                            val intent2 = Intent()
                            intent2.setType("image/*")
                            intent2.setAction(Intent.ACTION_GET_CONTENT)
                            if (intent2.resolveActivity(context!!.packageManager) != null) {
                                startActivityForResult(
                                    Intent.createChooser(intent2, "Select Picture"),
                                    ACTION_REQUEST_GALLERY
                                )
                                return
                            }
                            AppUtil.displayToast(activity, "No App found for this!")
                        }

                    }

                    // Checked even after the grant branch runs. A permanently denied permission
                    // sends the user to the settings dialog, because the system prompt will not
                    // appear again.
                    if (report.isAnyPermissionPermanentlyDenied) {
                        showSettingsDialog()
                    }

                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Continues straight to the system prompt without showing a rationale.
                    token.continuePermissionRequest()
                }
            }).onSameThread().check()
    }


    private fun cameraIntent() {

        // The camera flow needs camera access plus both storage permissions, and calls
        // chooseFromCamera only when all three are granted.
        Dexter.withActivity(activity!!)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {

                    try {
                        if (report.areAllPermissionsGranted()) {
                            chooseFromCamera()
                        }

                        if (report.isAnyPermissionPermanentlyDenied) {
                            showSettingsDialog()
                        }
                    } catch (exception: Exception) {

                    }


                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    token.continuePermissionRequest()
                }
            }).onSameThread()
            .check()
    }

}
