/*
 * Lets the signed-in user edit their display name, bio and profile picture, reading current values
 * from shared preferences and writing accepted changes back there. Text edits go out as a JSON
 * POST on a Volley queue in doRequest, and the returned status_code decides between saving and
 * closing, showing per-field validation toasts, or a generic error. A picture change starts in
 * startCrop and comes back through the cropImage launcher as a file path. That file is decoded
 * into the shared mBitmap field and handed to multipartImageUpload, which shrinks it with
 * compress, writes it to a file and posts it through the Retrofit ApiService built in
 * initRetrofitClient. onCreate must bind the views and build apiService before profileEditWorker
 * or any upload runs, because both use those fields with !!.
 */
package com.mivavel.appclient.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageView
import com.canhub.cropper.options
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonParser
import com.mivavel.appclient.R
import com.mivavel.appclient.util.ApiService
import com.mivavel.appclient.util.Logging
import com.mivavel.appclient.util.TomatoApp

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Holds mutable state shared by the click handlers and the network callbacks; the m-prefixed
 * fields are refilled from preferences, user input or server responses each time the matching
 * action runs.
 */
class ProfileEditActivity : AppCompatActivity() {

    //Variáveis
    var mUserToken: String? = null
    var mUserUUID: String? = null
    var mUserName: String? = null
    var mUserBio: String? = null
    var mStatus: String? = null
    /**
     * Set from the update response's status_code and read right after, in the same listener, to
     * pick the branch.
     */
    var mStatusCode: Int = 0
    var mUserPicURL: String? = null
    var apiService: ApiService? = null
    /**
     * Kept across recreation by onSaveInstanceState and onRestoreInstanceState under the key
     * pic_uri.
     */
    var picUri: Uri? = null

    //Objetos
    var mBitmap: Bitmap? = null
    /**
     * Obtained in onCreate; doRequest adds to it through ?., so a null queue drops the request
     * without any message.
     */
    var requestQueue: RequestQueue? = null
    var backButton: ImageView? = null

    //Views
    var nameEditText: EditText? = null
    var bioEditText: EditText? = null
    /**
     * Starts as the application context and is set to it again in multipartImageUpload; the Toasts
     * in the network callbacks use it.
     */
    var context: Context? = null
    var saveButton:  MaterialButton? = null
    var userPic : ImageView? = null
    var userPicRoot : CardView? = null
    var changeTextView : TextView? = null

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it starts, as registerForActivityResult requires. On success the cropped
     * image's file path is decoded into mBitmap, and the upload starts at once only if decoding
     * gives a bitmap. A null path shows the unsupported-format toast, and a failed crop is only
     * logged.
     */
    private val cropImage: ActivityResultLauncher<CropImageContractOptions> = registerForActivityResult(CropImageContract()) {
        if(it.isSuccessful) {

            val uriFilePath = it.getUriFilePath(applicationContext) // optional usage
            try {
                Logging.logD(TAG, "DOC", "OK")
                if (uriFilePath != null) {
                    mBitmap = BitmapFactory.decodeFile(uriFilePath)

                    if (mBitmap != null) {

                        multipartImageUpload()
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "Bitmap is null. Try again",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.profile_edit_unsupported),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // Exceptions that escape decoding or multipartImageUpload end here and are only
                // logged, so the user sees no toast.
                Logging.logE("ImageGetter", "Erro ao pegar o Bitmap do arquivo selecionado.")
                Logging.logE("ImageGetter", e.toString())
            }

        } else {
            Logging.logE(TAG, "Erro ao buscar imagem cropada.")
        }
    }

    /**
     * IMAGE_RESULT is the request code onActivityResult checks for; TAG prefixes most log lines.
     */
    companion object {
        private const val IMAGE_RESULT = 200
        private const val TAG = "ProfileEditActivity"
    }

    //############################################## OnCreate ##############################################
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_userprofile_edit)
        context = applicationContext
        requestQueue = TomatoApp().requestQueue(context)


        // Views are bound before profileEditWorker runs, because it uses each of them with !!.
        backButton = findViewById(R.id.back_arrow)
        userPicRoot = findViewById(R.id.user_profile_card)
        userPic = findViewById(R.id.user_profile_picture)
        nameEditText = findViewById(R.id.profile_edit_nameTextInputLayout)
        bioEditText = findViewById(R.id.profile_edit_bioTextInputLayout)
        changeTextView = findViewById(R.id.changePic_txt)
        saveButton = findViewById(R.id.saveButton)

        // initRetrofitClient runs first so apiService exists before any click can lead to an
        // upload.
        this.initRetrofitClient()
        this.profileEditWorker()

    }

    /**
     * Prefills the form, wires the click listeners and loads the current picture; userName is
     * captured here and reused by the save listener as the fallback name.
     */
    private fun profileEditWorker() {

        val preffs: SharedPreferences = getSharedPreferences(
            TomatoApp().prefsName(), MODE_PRIVATE
        )

        val userName: String?
        val userBio: String?

        //Pegar o token, UUID, nome e bio (se houver) salvos na memória do dispositivo
        mUserToken = preffs.getString("USER_TOKEN", null)
        mUserUUID = preffs.getString("USER_UUID", null)
        userBio = preffs.getString("USER_BIO", null)
        userName = preffs.getString("USER_NAME", null)

        //Caso tenha nome, bio e imagem, colocar nas views
        if(userName != null) {
            // Only non-empty stored values are written into the fields, so an empty or missing
            // value leaves the field as the layout defines it.
            if(userName.length > 0) nameEditText!!.setText(userName)
        }
        if(userBio != null) {
            if(userBio.length > 0) bioEditText!!.setText(userBio)
        }

        mUserPicURL = preffs.getString("USER_PROFILE_PICTURE", null)


        // finishAndRemoveTask closes every activity in this task and removes the task, not just
        // this screen.
        backButton!!.setOnClickListener { v: View? ->
            finishAndRemoveTask()
        }

        saveButton!!.setOnClickListener {

            mUserName = nameEditText!!.text.toString().trim()
            mUserBio = bioEditText!!.text.toString().trim()

            val invalidName = mUserName!!.isEmpty()
            val invalidBio = mUserBio!!.isEmpty()

            // Example: if both fields are blank after trimming, the screen closes without a
            // request. A blank name with bio "hi" sends the name read from preferences at setup
            // together with "hi". A blank bio alone is sent as an empty string.
            if(invalidBio && invalidName) {
                finish()
            } else {

                // If the stored name was also null, mUserName becomes null, and JSONObject.put
                // then leaves the name key out of the body.
                if(invalidName) mUserName = userName

                // The label shows progress until the response or error listener in doRequest
                // resets it.
                saveButton!!.text = getString(R.string.saving_text)
                // Token and UUID are asserted non-null here, so a missing login value in
                // preferences throws when the button is tapped.
                doRequest(mUserUUID!!, mUserToken!!, mUserName, mUserBio)
            }
        }


        // The card and the text both open the same crop flow.
        userPicRoot!!.setOnClickListener { startCrop() }
        changeTextView!!.setOnClickListener { startCrop() }


        /*Verifica se foi salva uma Url de imagem de perfil*/
        if (mUserPicURL != null) { //Se tiver, carregue ela, dando prioridade a ter uma imagem em cache
            if (mUserPicURL!!.isNotEmpty()) {
                // Caching the decoded resource on disk while skipping the memory cache makes a
                // reopened screen read from disk instead of an older in-memory copy; the default
                // drawable is shown as a thumbnail while the URL loads.
                Glide.with(this@ProfileEditActivity)
                    .load(mUserPicURL) //URL da web
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .thumbnail(
                        Glide.with(this@ProfileEditActivity)
                        .load(getDrawable(R.drawable.profile_picture_default)) //Imagem padrão
                        .centerCrop()
                    )
                    .into(userPic!!)
            }
        }
    }

    //Atualizar os dados no servidor com a nova string.
    fun doRequest(userID: String, mUserToken: String, mUserName: String?, mUserBio: String?) {


        //Preparar um objeto JSON com o token, nome e bio que serão enviados ao servidor
        val mainObj = JSONObject()

        // The endpoint is the host and port from TomatoApp joined with ":" and followed by
        // "/updatedata/"; the UUID is only logged and is not part of the body.
        val appClass = TomatoApp()
        val url = appClass.getAPIHostSSL() + ":" + appClass.getPortSSL() + "/updatedata/"

        try {
            mainObj.put("token", mUserToken)
            mainObj.put("name", mUserName)
            mainObj.put("bio", mUserBio)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Logging.logD(TAG, "Sending userdata edit request as: \n" +
                        "UserID: $userID\n" +
                        "Name: $mUserName\n" +
                        "Bio: $mUserBio")

        // Volley delivers both listeners on the main thread, so they can show Toasts and change
        // the button directly.
        val request = JsonObjectRequest(
            Request.Method.POST, url, mainObj,
            { response: JSONObject ->
                val gsonObject = JsonParser.parseString(response.toString())
                Logging.logD(TAG, "Received response from server: $response")
                mStatus = gsonObject.asJsonObject["status_code"].asString
                mStatusCode = gsonObject.asJsonObject["status_code"].asInt
                Logging.logD(TAG, "Received code: $mStatusCode")

                // Status 4 stores the new name and bio locally and closes the screen. Status 12
                // shows a toast for each field whose checkName or checkBio flag is false, possibly
                // both, and stays open. Any other code shows a save error and stays open.
                when (mStatusCode) {
                    4 -> {
                        Toast.makeText(
                            context,
                            getString(R.string.profile_edit_changed),
                            Toast.LENGTH_SHORT
                        ).show()
                        // Preferences are written only in the status-4 branch, after the server
                        // has accepted the change.
                        val spref: SharedPreferences = applicationContext.getSharedPreferences(
                            TomatoApp().prefsName(), Context.MODE_PRIVATE
                        )
                        val editor = spref.edit()
                        editor.putString("USER_BIO", mUserBio)
                        editor.putString("USER_NAME", mUserName)
                        editor.apply()
                        finish()
                    }
                    12 -> {
                        val checkNameReceived = gsonObject.asJsonObject["checkName"].asBoolean
                        val checkBioReceived = gsonObject.asJsonObject["checkBio"].asBoolean
                        if (!checkNameReceived) {
                            Toast.makeText(
                                context,
                                this@ProfileEditActivity.getString(R.string.invalid_username),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        if (!checkBioReceived) {
                            Toast.makeText(
                                context,
                                this@ProfileEditActivity.getString(R.string.invalid_bio),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    else -> {
                        Toast.makeText(
                            context,
                            this@ProfileEditActivity.getString(R.string.profile_edit_saveerror),
                            Toast.LENGTH_SHORT
                        ).show()
                        Logging.logE(TAG, "Response code received doesn't exist.")
                    }
                }

                // Restores the label on every successful delivery, including the branches where
                // the screen stays open for another try.
                saveButton!!.text = getString(R.string.edit_profile_savechanges)
            },
            {
                // A network or HTTP error closes the screen after the toast, dropping the unsaved
                // edits.
                error: VolleyError ->
                error.printStackTrace()
                //Error Handling
                Toast.makeText(
                    applicationContext,
                    this@ProfileEditActivity.getString(R.string.user_query_error),
                    Toast.LENGTH_LONG
                ).show()
                saveButton!!.text = getString(R.string.edit_profile_savechanges)
                finish()
                Logging.logD(TAG, "Error when creating connection.")
            }
        )
        // The request goes through appClass.patchRequest before it is queued, so whatever that
        // call changes applies to this request.
        appClass.patchRequest(request)
        requestQueue?.add(request)
    }



    /**
     * Builds a Retrofit client on the same host and port as doRequest. The main-thread callback
     * executor means the Callback methods in multipartImageUpload run on the UI thread and may
     * touch views, Toasts and the dialog.
     */
    private fun initRetrofitClient() {
        val okHttpClient = OkHttpClient.Builder().build()
        val tomatoApp = TomatoApp()
        val url = tomatoApp.getAPIHostSSL() + ":" + tomatoApp.getPortSSL()
        val retrofit =
            Retrofit.Builder().baseUrl(url).client(okHttpClient)
                .callbackExecutor(ContextCompat.getMainExecutor(this)).build()
        apiService = retrofit.create(ApiService::class.java)
    }


    fun getPickImageChooserIntent(): Intent {
        val allIntents: MutableList<Intent> = ArrayList()
        val packageManager: PackageManager = this.packageManager

        // collect all gallery intents
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.type = "image/*"
        val listGallery = packageManager.queryIntentActivities(galleryIntent, 0)
        for (res in listGallery) {
            val intent = Intent(galleryIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(res.activityInfo.packageName)
            allIntents.add(intent)
        }

        // the main intent is the last in the list (fucking android) so pickup the useless one
        var mainIntent = allIntents[allIntents.size - 1]
        for (intent in allIntents) {
            if (intent.component!!.className == "com.android.documentsui.DocumentsActivity") {
                mainIntent = intent
                break
            }
        }
        allIntents.remove(mainIntent)

        // Create a chooser from the main intent
        val chooserIntent = Intent.createChooser(mainIntent, getString(R.string.select_picture))

        // Add all other intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toTypedArray<Parcelable>())
        return chooserIntent
    }


    /**
     * Get a Uri for storing the image.

     */
    private val captureImageOutputUri: Uri?
        get() {
            // Points at profile.png in the root of the app-specific external files directory, and
            // returns null when getExternalFilesDir returns null because that storage is
            // unavailable.
            var outputFileUri: Uri? = null
            val externalFilesDir = getExternalFilesDir("")
            if (externalFilesDir != null) {
                outputFileUri = Uri.fromFile(File(externalFilesDir.path, "profile.png"))
            }
            return outputFileUri
        }

    /**
     * For request code IMAGE_RESULT, resolves the image path and decodes it into mBitmap; unlike
     * the crop callback, it does not start an upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        /*Caso seja o resultado da imagem, fazer operações básicas para verificar e converter a imagem*/
        if (requestCode == IMAGE_RESULT) {
            // A null intent, or one without data, is treated as a camera capture and resolves to
            // the path of captureImageOutputUri.
            val mImagePath = getImageFilePath(data)
            try {
                Logging.logD(TAG, "DOC", "OK")
                if (mImagePath != null) {
                    mBitmap = BitmapFactory.decodeFile(mImagePath)
                    if (mBitmap != null) {
                        Logging.logI(TAG, "DATA: $mImagePath")
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "Bitmap is null. Try again",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.profile_edit_unsupported),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                Logging.logE("ImageGetter", "Erro ao pegar o Bitmap do arquivo selecionado.")
            }
        } else {
            Logging.logE("DOC", "2")
        }
    }


    /**
     * Opens the cropper on the gallery only, with a fixed 5:5, that is square, frame; the result
     * arrives in the cropImage callback.
     */
    private fun startCrop() {

        cropImage.launch(
            options {
                setFixAspectRatio(true)
                setAspectRatio(5, 5)
                setCropShape(CropImageView.CropShape.RECTANGLE)
                setImageSource(includeGallery = true, includeCamera = false)
            }
        )
    }

    fun getImageFilePath(data: Intent?): String? {
        return getImageFromFilePath(data)
    }

    private fun getImageFromFilePath(data: Intent?): String? {
        val isCamera =
            data == null || data.data == null

        // A camera result maps to the fixed capture file, and any other result maps to the file
        // path behind its content URI.
        return if (isCamera) captureImageOutputUri!!.path else getPathFromURI(
            data!!.data
        )
    }



    /**
     * Reads the MediaStore DATA column from the first row returned for the content URI, which
     * holds a filesystem path for media entries.
     */
    private fun getPathFromURI(contentUri: Uri?): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(contentUri!!, proj, null, null, null)
        val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val path = cursor.getString(column_index)
        cursor.close()
        return path
    }



    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("pic_uri", picUri)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        picUri = savedInstanceState.getParcelable("pic_uri")

    }

    /**
     * Returns input unchanged when it is at most 1 MiB (1,048,576 bytes). Otherwise the first pass
     * re-encodes mBitmap, not input, as JPEG at quality 80. Each later pass decodes the previous
     * result and re-encodes it at 80 minus 3 per pass. Example: the passes use 80, 77, 74 and so
     * on. At pass 24 the quality would be 8, below 10, so the output of the quality-11 pass is
     * returned even if it is still over 1 MiB.
     */
    private fun compress(input: ByteArray): ByteArray {

        val outputStream = ByteArrayOutputStream()

        var size = input.size
        var counter = 0
        var compressed = input

        while(size > 1 * 1024 * 1024) {

            Logging.logD(TAG, "COMPRESS", "Compressing... iteration: $counter size: $size")

            if(counter == 0) {
                mBitmap!!.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
            } else {
                val bitmap = BitmapFactory.decodeByteArray(compressed, 0,compressed.size)
                val quality = 80 - (counter*3)

                if (quality < 10) {
                    Logging.logD(TAG, "COMPRESS", "Limit reached, quality is: $quality and length is: $size")
                    return compressed
                }

                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                Logging.logD(TAG, "COMPRESS", "Decreasing quality to $quality")

            }
            compressed = outputStream.toByteArray()
            size = compressed.size

            // Resetting the shared stream makes each pass start from empty bytes instead of
            // appending to the previous output.
            outputStream.reset()
            counter += 1
        }

        Logging.logD(TAG, "COMPRESS", "Done! size:$size")

        return compressed
    }



    /**
     * Shows a progress dialog, writes the compressed picture to a private file, then posts it with
     * the token as a multipart request. The dialog is dismissed on a response, on a failure and on
     * a caught I/O error.
     */
    private fun multipartImageUpload() {


        // The field gets the application context for the callbacks' Toasts. This local shadows it
        // and gives the dialog and its views the Activity, because a dialog needs an Activity's
        // window and theme.
        context = applicationContext
        val context : Context = this@ProfileEditActivity

        val alertDLinearLayout = LinearLayout(context)
        alertDLinearLayout.orientation = LinearLayout.HORIZONTAL
        alertDLinearLayout.setPadding(30, 30, 30, 30)
        alertDLinearLayout.gravity = Gravity.CENTER
        val llParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        llParam.gravity = Gravity.CENTER
        alertDLinearLayout.layoutParams = llParam

        val progress = ProgressBar(context)
        progress.isIndeterminate = true
        progress.setPadding(0,0,30,0)
        progress.indeterminateDrawable.setTint(getColor(R.color.TomatoColor2))
        progress.layoutParams = llParam

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER

        val tvText = TextView(context)
        tvText.text = " ${resources.getString(R.string.profile_edit_loading)}"
        tvText.setTextColor(Color.parseColor("#000000"))
        tvText.textSize = 20f
        tvText.layoutParams = params

        alertDLinearLayout.addView(progress)
        alertDLinearLayout.addView(tvText)

        val alertDialogBuilder = AlertDialog.Builder(context)
        // The user can close the dialog, but the upload does not depend on it and continues.
        alertDialogBuilder.setCancelable(true)
        alertDialogBuilder.setView(alertDLinearLayout)
        val dialog = alertDialogBuilder.create()
        dialog.show()
        // Width and height are set to wrap the content so the dialog is only as large as the
        // spinner and text.
        if(dialog.window != null){
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window!!.attributes)
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog.window!!.attributes = layoutParams
        }


        try {
            //Receber o token de validação do usuário para pegar e retirar aspas, caso haja
            val spref: SharedPreferences = this@ProfileEditActivity.getSharedPreferences(
                TomatoApp().prefsName(), Context.MODE_PRIVATE
            )

            // A missing token falls back to the literal text null, which then names the file and
            // is sent as the token part.
            val userToken = spref.getString("USER_TOKEN", "null")!!.replace("\"","")

            // Create a file that captures the image
            val file = File(this@ProfileEditActivity.applicationContext.filesDir, userToken)

            //convert bitmap to bytearray and create a file that will be sent to the server
            tvText.text = " ${resources.getString(R.string.profile_edit_compressing)}"
            // PNG is lossless, so quality 0 is ignored and bos holds the full-size PNG that
            // compress starts from; bos.size() later chooses the MIME type.
            val bos = ByteArrayOutputStream()
            mBitmap!!.compress(Bitmap.CompressFormat.PNG, 0, bos)
            val bitmapdata = compress(bos.toByteArray())
            Logging.logD("ProfileEditActivity", "IMG", "Compress done! size: ${bitmapdata.size}")


            // The file is named after the token in internal storage, so each upload overwrites the
            // previous one.
            val fos = FileOutputStream(file)

            fos.write(bitmapdata)
            fos.flush()
            fos.close()

            tvText.text = " ${resources.getString(R.string.profile_edit_uploading)}"
            // Create request body from file and image mime type: compress() turns a PNG over 1 MiB into JPEG
            val requestFile: RequestBody = file
                .asRequestBody((if (bos.size() > 1 * 1024 * 1024) "image/jpeg" else "image/png").toMediaTypeOrNull())
            // Prepare request body with the MultipartBody.Part from 'Photo'
            val multipartBody: MultipartBody.Part =
                MultipartBody.Part.createFormData("image", file.name, requestFile)
            //Put the access token in the request body before the file.
            val requestToken: RequestBody = userToken.toRequestBody("text/plain".toMediaTypeOrNull())

            val userPicture = findViewById<ImageView>(R.id.user_profile_picture)
            // postImage receives the image part and the token part; the call runs asynchronously,
            // and its callback arrives on the main executor set in initRetrofitClient.
            val call = apiService!!.postImage(multipartBody, requestToken)

            call.enqueue(object: Callback<ResponseBody> {

                override fun onResponse(call: Call<ResponseBody>,
                                        response: Response<ResponseBody>) {

                    Logging.logD(TAG, "Response: $response")
                    // Only 200 and 403 get handling; other codes just close the dialog.
                    if (response.code() == 200) {
                        Logging.logD(TAG, "Picture upload response: $response")
                        //Receber o link da imagem do servidor
                        val responseBody = response.body()

                        // The body can be read only once; a null body becomes an empty string
                        // before parsing.
                        val responseString = responseBody?.string() ?: ""

                        val gsonObject = JsonParser.parseString(responseString)
                        val receivedURL = gsonObject.asJsonObject["image"].asString


                        Toast.makeText(this@ProfileEditActivity.context,
                            this@ProfileEditActivity.resources.getString(R.string.profile_edit_done),
                            Toast.LENGTH_SHORT).show()

                        Logging.logD(TAG, "Image uploaded.")

                        // The memory cache is cleared and skipped so the new picture replaces the
                        // old one rather than a cached copy. The requests use the application
                        // context, so they follow the application's lifecycle rather than this
                        // Activity's.
                        Glide.get(this@ProfileEditActivity.applicationContext).clearMemory()
                        Glide.with(this@ProfileEditActivity.applicationContext)
                            .load(receivedURL) //URL da web
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .skipMemoryCache(true)
                            .centerCrop()
                            .thumbnail(
                                Glide.with(this@ProfileEditActivity.applicationContext)
                                    .load(ContextCompat.getDrawable(this@ProfileEditActivity.applicationContext, R.drawable.profile_picture_default))
                                    .centerCrop()
                            )
                            .transition(DrawableTransitionOptions.withCrossFade(300))
                            .into(userPicture)

                        val spref: SharedPreferences = applicationContext.getSharedPreferences(
                            TomatoApp().prefsName(), Context.MODE_PRIVATE
                        )

                        val editor = spref.edit()
                        // Storing the new URL lets profileEditWorker load it the next time this
                        // screen opens.
                        editor.putString("USER_PROFILE_PICTURE", receivedURL)
                        editor.apply()

                    } else if(response.code() == 403) {
                        Logging.logE(TAG, "Upload failed because user email isn't verified.")
                        Toast.makeText(this@ProfileEditActivity.context,
                            this@ProfileEditActivity.resources.getString(R.string.error_user_email_not_verified),
                            Toast.LENGTH_SHORT).show()
                    }
                    dialog.dismiss()

                }
                // Retrofit calls this for transport failures such as no connection; HTTP error
                // codes arrive in onResponse instead.
                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    //There was an error.
                    Logging.logE("UPLOAD", "Uploaded Failed!")
                    dialog.dismiss()
                    Toast.makeText(this@ProfileEditActivity.context,
                        this@ProfileEditActivity.resources.getString(R.string.profile_edit_failed),
                        Toast.LENGTH_SHORT).show()
                    t.printStackTrace()
                }})

        } catch (e: FileNotFoundException) {
            // FileNotFoundException is an IOException, so it has to be caught first; both handlers
            // only log the error and close the dialog.
            e.printStackTrace()
            dialog.dismiss()
        } catch (e: IOException) {
            e.printStackTrace()
            dialog.dismiss()
        }
    }
}
