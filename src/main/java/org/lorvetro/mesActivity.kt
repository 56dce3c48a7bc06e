/*
 * Hosts the GL view and a hidden text editor, and connects Android services to a native engine. In
 * onCreate the activity registers itself with mRayCompanion and the static bridge, builds the
 * layout, derives screen facts from the display metrics and creates the mesNativeAdapter. The
 * public methods wrap platform services such as the soft keyboard, the rotation sensor, the
 * clipboard, biometrics, pickers and permissions. Results go back through Bridge's external
 * functions or mesNativeAdapter's onNative calls. The bridge companion outlives each activity, and
 * editorActive decides which editor changes are forwarded.
 */
package org.lorvetro

import android.Manifest
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.ContactsContract
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import app.camera.GameGlView
import app.res.ResourceIds
import java.util.Locale
import kotlin.math.sqrt

class mesActivity : Activity(), SensorEventListener {

    companion object {
        @JvmField
        val bridge = Bridge()

        // request codes; the picker's code is handed to the engine with its result
        private const val contactPickerRequest = 1
        private const val mediaPickerRequest = 2
        private const val permissionRequest = 3
        /**
         * A fixed job id means that scheduling again replaces the pending job instead of adding a
         * second one.
         */
        private const val backgroundJobId = 1
    }

    /**
     * The engine's view of the running activity, and its entry points into the engine.
     */
    class Bridge {
        /**
         * Set in each onCreate and cleared in onDestroy only while it still points at the dying
         * activity, so a newer activity's registration survives an older one's teardown.
         */
        var activity: mesActivity? = null
        /**
         * Unlike activity, this is never cleared on destroy, so it stays usable after the activity
         * is gone.
         */
        var appContext: Context? = null

        // works without an activity, as the push service calls it then
        fun scheduleBackgroundJob() {
            // The !! throws NullPointerException if no application context can be resolved, for
            // example before any activity or adapter has set one.
            val context = mesNativeAdapter.resolveAppContext()!!
            // NETWORK_TYPE_ANY lets the job run as soon as any network connection is available.
            val job = JobInfo.Builder(backgroundJobId, ComponentName(context, mesBackgroundService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.schedule(job)
        }

        /**
         * These external functions have their bodies in native code, so calling them before the
         * native library is loaded throws UnsatisfiedLinkError.
         */
        external fun sendBarcodeResult(value: String)
        /**
         * The camera tests show two shapes: preview frames come as type 0 with bytes and a null
         * bitmap, and pictures come as type 1 with a bitmap and null bytes.
         */
        external fun sendCameraFrame2(type: Int, width: Int, height: Int, data: ByteArray?, bitmap: Bitmap?, rotation: Int)
        external fun startAssociation()
        external fun endAssociation()
        external fun dispatchTouch(pointerId: Int, x: Float, y: Float, state: Int)
        external fun resizeView(width: Int, height: Int)
        external fun sendEditorText(text: String)
        /**
         * picker is the request code of the picker that answered, contactPickerRequest or
         * mediaPickerRequest.
         */
        external fun sendPickedUri(picker: Int, uri: String)
        /**
         * Receives the 16-element matrix that onSensorChanged builds for each rotation event.
         */
        external fun sendRotationMatrix(matrix: FloatArray)
    }

    /**
     * Assigned near the end of onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nativeAdapter: mesNativeAdapter
    var viewHeight = 0
    private lateinit var glView: GameGlView
    private lateinit var editorContainer: FrameLayout
    private lateinit var editor: EditText
    // true while the editor is shown, so only the user's changes reach the engine
    private var editorActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRayCompanion.instance?.savedContext = this
        // The registrations come before the layout is set and before the adapter is built.
        bridge.activity = this
        bridge.appContext = applicationContext

        setContentView(ResourceIds.mainLayout)
        // The !! turns a layout that lacks either view into an immediate NullPointerException
        // here, not a later failure.
        editorContainer = findViewById<FrameLayout>(R.id.editorContainer)!!
        editor = findViewById<EditText>(R.id.editor)!!
        // Only afterTextChanged does anything, and it sends the whole current text on each change,
        // not the edited range.
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (editorActive)
                    bridge.sendEditorText(s.toString())
            }
        })
        glView = GameGlView(this)
        // Index 0 puts the GL view first among root's children, so the views added after it,
        // including the editor container, are drawn over it.
        findViewById<ViewGroup>(R.id.root)!!.addView(glView, 0)

        // The directories are set up before the adapter is created; LaunchTest checks that they
        // reach the engine before onNativeCreate.
        mesNativeAdapter.setupDirectories()
        val metrics = resources.displayMetrics
        // The physical size in inches is pixels divided by dots per inch on each axis. For
        // example, 1080 px at 400 xdpi and 1920 px at 400 ydpi give 2.7 and 4.8, so the diagonal
        // is sqrt(7.29 + 23.04), about 5.51.
        val widthInches = metrics.widthPixels / metrics.xdpi
        val heightInches = metrics.heightPixels / metrics.ydpi
        // A null ANDROID_ID becomes an empty string. The last argument is true only when the
        // activity is re-created from saved state.
        nativeAdapter = mesNativeAdapter.createInstance(this, metrics.densityDpi,
            sqrt(widthInches * widthInches + heightInches * heightInches), metrics.density,
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "", Build.DEVICE,
            Build.MODEL, Build.VERSION.RELEASE, packageName, Locale.getDefault().language,
            metrics.widthPixels, metrics.heightPixels, savedInstanceState != null)

        // A launch from a notification carries an item extra, which is handed to the engine; a
        // plain launch has no extra and skips this.
        intent.getStringExtra("item")?.let { nativeAdapter.onNativeHandleNotification(it) }
    }

    override fun onPause() {
        super.onPause()
        // mRayCompanion.isPaused turns true here and false again in onResume, as LaunchTest
        // checks.
        mRayCompanion.pause()
        glView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mRayCompanion.resume()
        glView.onResume()
        // When the stored external directory no longer matches, updateExternalDirectory sends the
        // directories again; LaunchTest traces this to onNativeSetMesDirectories followed by
        // onNativeCacheDirectoryChanged.
        if (mesNativeAdapter.externalDirectoryChanged())
            mesNativeAdapter.updateExternalDirectory()
        // Runs on every resume, whether or not background mode was on.
        mesNativeAdapter.onNativeDisableBackgroundMode()
    }

    override fun onDestroy() {
        // The identity check keeps a newer activity's registration from being wiped by this one's
        // destruction.
        if (bridge.activity === this)
            bridge.activity = null
        super.onDestroy()
    }

    /**
     * 600 dp is the usual tablet cut-off for the smallest width. For example, a phone with a 411
     * dp smallest width gives false and an 800 dp tablet gives true.
     */
    fun isTablet(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

    /**
     * Reads visibility, not editorActive; the two differ for a moment inside showEditor and
     * hideEditor.
     */
    fun isEditorShown(): Boolean = editorContainer.visibility == View.VISIBLE

    fun openUrl(url: String) {
        // startActivity throws ActivityNotFoundException when no installed app handles the URL.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun shareEmail(recipient: String?, subject: String?, body: String?) {
        // ACTION_SENDTO with a bare mailto: narrows the choice to email apps. The recipient goes
        // in the EXTRA_EMAIL array, which holds a single null when recipient is null.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        startActivity(intent)
    }

    fun showEditor(layout: Int, text: String, selectedText: String, suffix: String, multiline: Boolean) {
        editorActive = false
        // Layout codes: 1 number, 2 phone, 3 email, 4 URI, and any other value gives plain text.
        // For example, layout 3 with multiline gives TEXT, EMAIL_ADDRESS and MULTI_LINE combined.
        var inputType = when (layout) {
            1 -> InputType.TYPE_CLASS_NUMBER
            2 -> InputType.TYPE_CLASS_PHONE
            3 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            4 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            else -> InputType.TYPE_CLASS_TEXT
        }
        if (multiline)
            inputType = inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        editor.inputType = inputType
        // The editor holds text, then selectedText, then suffix, and only the middle part is
        // selected. For example, "ab", "cd" and "e" give "abcde" with the range 2 to 4, which is
        // "cd", selected. This runs while editorActive is false, so it is not echoed to the
        // engine.
        editor.setText(text + selectedText + suffix)
        editor.setSelection(text.length, text.length + selectedText.length)
        editorContainer.visibility = View.VISIBLE
        // Focus comes before showSoftInput, which only opens the keyboard for the view that has
        // focus.
        editor.requestFocus()
        inputMethodManager().showSoftInput(editor, 0)
        // Set last so that none of the setup above is forwarded as a user edit.
        editorActive = true
    }

    fun hideEditor() {
        // Cleared first so that no text change during hiding reaches the engine.
        editorActive = false
        inputMethodManager().hideSoftInputFromWindow(editor.windowToken, 0)
        editorContainer.visibility = View.GONE
    }

    private fun inputMethodManager() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * Only 1 registers at game rate; any other value unregisters this listener from every sensor.
     */
    fun setSensorListening(enabled: Int) {
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (enabled == 1)
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_GAME)
        else
            sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Given a 16-element array, getRotationMatrixFromVector fills a 4x4 matrix. A new array is
        // made for each event.
        val matrix = FloatArray(16)
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        bridge.sendRotationMatrix(matrix)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun setKeepScreenOn(enabled: Int) {
        if (enabled == 1)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun playDefaultRingtone() {
        // getRingtone can return null, and then nothing plays.
        RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
    }

    // 0 immersive with the bars hidden, 1 bars hidden, 2 bars shown
    @Suppress("DEPRECATION")
    fun setSystemUiMode(mode: Int) {
        val hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        // Without IMMERSIVE_STICKY, as in mode 1, the first touch clears the hide-navigation flag
        // and the bars return. Any mode other than 0 and 1 shows the bars.
        window.decorView.systemUiVisibility = when (mode) {
            0 -> hidden or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            1 -> hidden
            else -> View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * Reads only the first item of the primary clip. An empty clipboard, or a first item with no
     * text, gives an empty string.
     */
    val clipboardText: String
        get() = clipboardManager().primaryClip?.getItemAt(0)?.text?.toString() ?: ""

    fun copyToClipboard(content: String) {
        // "text" is only the clip's label; the content goes in as plain text.
        clipboardManager().setPrimaryClip(ClipData.newPlainText("text", content))
    }

    private fun clipboardManager() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    fun getAppRestriction(option: String): String {
        val restrictionsManager = getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        // A missing restrictions bundle and a missing key both give an empty string, so an unset
        // option looks the same as an empty one.
        return restrictionsManager.applicationRestrictions?.getString(option) ?: ""
    }

    fun shareTextWithOtherApp(title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // The chooser lists every app that takes text/plain, with title as its heading.
        startActivity(Intent.createChooser(intent, title))
    }

    /**
     * onNativeBiometryResult gets 1 on success and 0 on an error or the cancel button. A rejected
     * attempt that the prompt lets the user retry is not reported, because onAuthenticationFailed
     * is not overridden.
     */
    fun showAuthPrompt(title: String, description: String, cancel: String) {
        val prompt = BiometricPrompt.Builder(this)
            .setTitle(title)
            .setDescription(description)
            .setNegativeButton(cancel, mainExecutor) { _, _ -> mesNativeAdapter.onNativeBiometryResult(0) }
            .build()
        prompt.authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                mesNativeAdapter.onNativeBiometryResult(1)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                mesNativeAdapter.onNativeBiometryResult(0)
            }
        })
    }

    /**
     * Uses the deprecated canAuthenticate() with no arguments. Only BIOMETRIC_SUCCESS counts, so
     * missing hardware, no enrolled biometric or a pending security update all give false.
     */
    @Suppress("DEPRECATION")
    fun isAuthAvailable(): Boolean =
        getSystemService(BiometricManager::class.java)!!.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS

    fun setScreenFlagAsync(secure: Boolean) {
        // Window flags must change on the UI thread; runOnUiThread runs the block at once when
        // already there and posts it otherwise. FLAG_SECURE keeps the window out of screenshots.
        runOnUiThread {
            if (secure)
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    val editorContentHeight: Int
        get() = editor.height

    fun postRefreshEditor() {
        // post puts hideEditor on the editor's UI-thread queue, so this can be called from any
        // thread.
        editor.post { hideEditor() }
    }

    fun pickContact() {
        startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), contactPickerRequest)
    }

    // mode 0 images, 1 videos, else any file
    fun pickFile(mode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = when (mode) {
            0 -> "image/*"
            1 -> "video/*"
            else -> "*/*"
        }
        startActivityForResult(intent, mediaPickerRequest)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the two picker codes are handled. A cancelled pick, or a result with no data, still
        // reaches the engine as an empty string, so the engine hears back for every result with
        // these codes.
        if (requestCode == contactPickerRequest || requestCode == mediaPickerRequest) {
            val uri = if (resultCode == RESULT_OK) data?.data?.toString() ?: "" else ""
            bridge.sendPickedUri(requestCode, uri)
        }
    }

    // 0 camera, 1 contacts, 2 notifications
    fun requestPermission(what: Int) {
        // An unknown code returns without requesting anything.
        val permission = when (what) {
            0 -> Manifest.permission.CAMERA
            1 -> Manifest.permission.READ_CONTACTS
            2 -> Manifest.permission.POST_NOTIFICATIONS
            else -> return
        }
        requestPermissions(arrayOf(permission), permissionRequest)
    }

    fun setEditorTextStyle(size: Float, typeface: Typeface) {
        // COMPLEX_UNIT_PX treats size as raw pixels, so the caller must pass pixels, not sp.
        editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        editor.typeface = typeface
    }

    fun setEditorMargins(left: Int, top: Int, right: Int, bottom: Int) {
        setMargins(editor, left, top, right, bottom)
    }

    fun setContainerMargins(left: Int, top: Int, right: Int, bottom: Int) {
        setMargins(editorContainer, left, top, right, bottom)
    }

    private fun setMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        // The cast throws ClassCastException if the parent's layout params carry no margins.
        // Assigning layoutParams again makes the view request a new layout, which changing the
        // params object alone does not do.
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(left, top, right, bottom)
        view.layoutParams = params
    }
}
