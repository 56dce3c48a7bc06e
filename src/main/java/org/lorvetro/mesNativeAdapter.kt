/*
 * Bridges a native engine and the Android layer in both directions. The external functions hand
 * device data, render ticks, notifications, push tokens and biometry results to native code, and
 * the @Keep methods are what native code calls back into. Callbacks that change the UI are packed
 * into Messages and posted to a CallbackHandler, which replays them later on its Looper's thread.
 * Queries such as disk space, network type, streams or secure keys answer synchronously on the
 * calling thread. The companion holds the single adapter plus shared state (app context,
 * directories, camera controller, open streams, system sound), so createInstance or
 * restoreInstance must run before the stream and sound methods work.
 */
package org.lorvetro

import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.media.MediaActionSound
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.StatFs
import android.util.Log
import androidx.annotation.Keep
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys
import app.camera.CameraController
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import kotlin.math.ceil
import kotlin.math.max

// mRayApplication's Companion field: Kotlin reads mRayApplication.Companion in a call as the nested class
internal val mRayCompanion: mRayApplication.Companion = mRayApplication.Companion

/**
 * createInstance and restoreInstance construct an adapter only while the companion's instance is
 * null.
 */
class mesNativeAdapter {

    /**
     * Handler() with no Looper binds to the constructing thread's Looper, so posted callbacks run
     * on whichever thread built this adapter.
     */
    private var callbackHandler: Handler
    /**
     * Keyed by requested width and height; entries are never evicted, so each distinct size is
     * searched once per adapter.
     */
    private val glyphCache = HashMap<GlyphCacheKey, GlyphInfo>()

    init {
        // handler for callbacks coming from native code
        callbackHandler = CallbackHandler()
    }

    external fun onNativeCreate(dpi: Int,
                                displaySize: Float,
                                retinaScale: Float,
                                deviceUID: String?,
                                deviceName: String?,
                                deviceModel: String?,
                                deviceOS: String?,
                                bundleID: String?,
                                language: String?,
                                width: Int,
                                height: Int,
                                restore: Boolean,
                                assetManager: AssetManager)

    external fun onNativeBackgroundTick(ticks: Boolean): Int

    external fun onNativeHandleNotification(response: String)

    external fun onNativeDidReceiveNotification(title: String, body: String, extra: String, silent: Boolean, tapped: Boolean)

    companion object {
        // native entry points called from Kotlin
        @JvmStatic external fun onNativeRender()
        @JvmStatic external fun onNativeNewTokenReceived(token: String)
        @JvmStatic external fun onNativeBiometryResult(result: Int)
        @JvmStatic external fun onNativeCacheDirectoryChanged()
        @JvmStatic external fun onNativeDisableBackgroundMode()
        @JvmStatic external fun onNativeSetMesDirectories(dir: String, cacheDir: String)

        // Returns the empty string rather than null when no activity is attached, so native code
        // always receives a String.
        @JvmStatic
        @Keep
        fun getClipboard(): String {
            var activity = mesActivity.bridge.activity
            if (activity != null)
                return activity.clipboardText
            return ""
        }

        @JvmStatic
        @Keep
        fun getManagedOption(option: String): String {
            // Same fallback as getClipboard: an empty string when no activity is attached.
            var activity = mesActivity.bridge.activity
            if (activity != null)
                return activity.getAppRestriction(option)
            return ""
        }
        @JvmStatic
        @Keep
        fun registerForPushNotifications() {
            // The token arrives asynchronously; onTokenTaskComplete forwards it to native code
            // only when the task succeeded and otherwise just logs.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onTokenTaskComplete(task) }
        }

        private fun onTokenTaskComplete(task: Task<String>) {
            if (task.isSuccessful) {
                val token = task.result
                onNativeNewTokenReceived(token)
            } else {
                Log.i("MES", "failed to generate device token")
            }
        }
        @JvmStatic
        @Keep
        fun unregisterFromPushNotifications() {
            Log.i("MES","renewing device token")
            // Deletes the current token; a later registerForPushNotifications call requests a
            // token again.
            FirebaseMessaging.getInstance().deleteToken()
        }

        // keys of the values stored by storePreferences
        val dpiKey = "DPI"
        val displaySizeKey = "DISPLAYSIZE"
        val retinaScaleKey = "RETINASCALE"
        val deviceUidKey = "DEVICEUID"
        val deviceNameKey = "DEVICENAME"
        val deviceModelKey = "DEVICEMODEL"
        val deviceOsKey = "DEVICEOS"
        val bundleIdKey = "BUNDLEID"
        val languageKey = "LANGUAGE"
        val widthKey = "WIDTHPIXELS"
        val heightKey = "HEIGHTPIXELS"

        val prefsName = "org.lorvetro.mRay.sharedPrefs"
        // Codes that CallbackHandler.handleMessage compares with msg.what; a code it has no branch
        // for is ignored there.
        val openKeyboardMessage = 0
        val closeKeyboardMessage = 1
        val openBrowserMessage = 2
        val sendFeedbackMessage = 3
        val enableRotationMessage = 4
        val setIdleTimerMessage = 5
        private val hideTextFieldMessage = 7
        val alertSoundMessage = 8
        val showSystemBarsMessage = 9
        val hideSystemBarsMessage = 10
        val moveToBackMessage = 11
        private val feedbackMessageCode = 3
        private val rotationMessageCode = 4
        private val idleMessageCode = 9
        private val backMessageCode = 11
        private val prefsKeyCode = 12
        private val unusedCode = 13
        private val lockscreenPasswordTypeKey = "lockscreen.password_type"

        // Set by createInstance or restoreInstance, whichever runs first; the private setter keeps
        // other code from replacing it.
        var instance: mesNativeAdapter? = null
            private set
        // Shared by all adapters; set by initCamera. Every method that uses it, except
        // deinitCamera, dereferences it with !!, so initCamera must come first.
        private var cameraController: CameraController? = null
        private var systemSound: MediaActionSound? = null
        // Open content streams by id. Only createInstance creates the map, and openStream,
        // readStream and closeStream all dereference it with !!.
        private var inputStreams: MutableMap<Int, InputStream>? = null
        // Cached by resolveAppContext; once it is non-null it is never looked up again.
        var appContext: Context? = null

        var externalDirectory: String = ""
        var internalDirectory: String = ""

        private val biometryRequestCode = 424242

        // Candidate typefaces for findGlyph. As declared it holds only sans-serif, and
        // GlyphInfo.typefaceIndex indexes into it.
        private var fonts = arrayOf(Typeface.SANS_SERIF)

        private fun shareText(title: String, text: String) {
            mesActivity.bridge.activity?.shareTextWithOtherApp(title, text)
        }

        // The !! throws if no activity is attached by the time the posted block runs.
        private fun showBiometryPrompt(title: String, description: String, cancel: String) {
            val activity = mesActivity.bridge.activity!!
            activity.showAuthPrompt(title, description, cancel)
        }

        // Tries the cached value, then the bridge's app context, then mRayApplication's; it logs
        // and returns null only when all three are null.
        fun resolveAppContext(): Context? {
            if (appContext == null) {
                appContext = mesActivity.bridge.appContext
                if (appContext == null) {
                    appContext = mRayCompanion.appContext
                    if (appContext == null) {
                        Log.i("MES", "mesNativeAdapter cannot get app context -- !!!")
                        return null
                    }
                }
            }
            return appContext
        }

        // last non-null external files directory
        fun externalFilesDir(): File? {
            // getExternalFilesDirs lists primary storage first and can hold null for volumes that
            // are not available, so scanning from the end picks a mounted secondary volume before
            // primary.
            val extFiles = resolveAppContext()!!.getExternalFilesDirs(null)
            for (index in extFiles.lastIndex downTo 0) {
                if (extFiles[index] != null)
                    return extFiles[index]
            }
            return null
        }

        fun setupDirectories() {
            val mesInternalDir = File(resolveAppContext()!!.filesDir, "mes")
            val extDir = externalFilesDir()
            internalDirectory = mesInternalDir.path
            externalDirectory = extDir?.path ?: ""
            // Native code learns both paths here, before the subdirectories below are created.
            onNativeSetMesDirectories(internalDirectory, externalDirectory)

            val cacheDir = File(externalDirectory + "/cache")
            if (!cacheDir.exists())
                cacheDir.mkdirs()

            // mkdirs also creates the mes directory itself, which nothing else here creates.
            val resourceDir = File(internalDirectory + "/resource")
            if (!resourceDir.exists())
                resourceDir.mkdirs()

            val appDir = File(internalDirectory + "/app")
            if (!appDir.exists())
                appDir.mkdirs()

            Log.i("MES", "External dir:")
            Log.i("MES", externalDirectory)
            Log.i("MES", "Internal dir:")
            Log.i("MES", internalDirectory)
            Log.i("MES", "cache dir:")
            Log.i("MES", cacheDir.absolutePath)
            Log.i("MES", "resource dir:")
            Log.i("MES", resourceDir.absolutePath)
            Log.i("MES", "app dir:")
            Log.i("MES", appDir.absolutePath)
        }

        // Refreshes externalDirectory from a fresh lookup, then sends both paths to native code
        // and signals that the cache directory changed. Unlike setupDirectories, it does not
        // create the cache subdirectory.
        fun updateExternalDirectory() {
            externalDirectory = externalFilesDir()?.path ?: ""
            onNativeSetMesDirectories(internalDirectory, externalDirectory)
            onNativeCacheDirectoryChanged()
        }

        // True when the stored path differs from a fresh externalFilesDir lookup, which is when
        // updateExternalDirectory would change the path.
        fun externalDirectoryChanged(): Boolean {
            return externalDirectory != externalFilesDir()?.path
        }

        // commit() writes synchronously, so the values are on disk before
        // onNativeCreate runs. restoreInstance reads them back with the same keys.
        fun storePreferences(context: Context, dpi: Int, displaySize: Float, retinaScale: Float,
                             deviceUID: String, deviceName: String, deviceModel: String, deviceOs: String,
                             bundleID: String, language: String, widthPixels: Int, heightPixels: Int) {
            val editor: SharedPreferences.Editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            editor.putInt(dpiKey, dpi)
            editor.putFloat(displaySizeKey, displaySize)
            editor.putFloat(retinaScaleKey, retinaScale)
            editor.putString(deviceUidKey, deviceUID)
            editor.putString(deviceNameKey, deviceName)
            editor.putString(deviceModelKey, deviceModel)
            editor.putString(deviceOsKey, deviceOs)
            editor.putString(bundleIdKey, bundleID)
            editor.putString(languageKey, language)
            editor.putInt(widthKey, widthPixels)
            editor.putInt(heightKey, heightPixels)
            editor.commit()
        }

        // Only the first call builds the adapter, stores the device values and starts native code.
        // Later calls ignore their arguments and return the existing instance. Unlike
        // restoreInstance, it does not call setupDirectories.
        fun createInstance(context: Context, dpi: Int, displaySize: Float, retinaScale: Float,
                           deviceUID: String, deviceName: String, deviceModel: String, deviceOs: String,
                           bundleID: String, language: String, widthPixels: Int, heightPixels: Int,
                           restore: Boolean): mesNativeAdapter {
            if (instance == null) {
                instance = mesNativeAdapter()
                appContext = context
                storePreferences(context, dpi, displaySize, retinaScale, deviceUID, deviceName, deviceModel,
                    deviceOs, bundleID, language, widthPixels, heightPixels)
                instance!!.onNativeCreate(dpi, displaySize, retinaScale, deviceUID, deviceName, deviceModel,
                    deviceOs, bundleID, language, widthPixels, heightPixels, restore, context.assets)
            }
            // restoreInstance does not create the stream map, so it is ensured here on every call,
            // whichever path built the instance.
            if (inputStreams == null)
                inputStreams = HashMap()
            if (systemSound == null)
                systemSound = MediaActionSound()
            return instance!!
        }

        // recreates the native side from the stored preferences
        fun restoreInstance(): mesNativeAdapter? {
            if (instance == null) {
                instance = mesNativeAdapter()
                // setupDirectories runs before onNativeCreate, so native code already has its
                // paths when it starts.
                setupDirectories()
                val sharedPreferences: SharedPreferences = resolveAppContext()!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE)!!
                // Missing keys fall back to 0, 0f, 1f for the retina scale, and empty strings, for
                // example when storePreferences never ran.
                val dpi = sharedPreferences.getInt(dpiKey, 0)
                val displaySize = sharedPreferences.getFloat(displaySizeKey, 0.0f)
                val retinaScale = sharedPreferences.getFloat(retinaScaleKey, 1.0f)
                val deviceUID = sharedPreferences.getString(deviceUidKey, "")
                val deviceName = sharedPreferences.getString(deviceNameKey, "")
                val deviceModel = sharedPreferences.getString(deviceModelKey, "")
                val deviceOs = sharedPreferences.getString(deviceOsKey, "")
                val bundleID = sharedPreferences.getString(bundleIdKey, "")
                val language = sharedPreferences.getString(languageKey, "")
                val widthPixels = sharedPreferences.getInt(widthKey, 0)
                val heightPixels = sharedPreferences.getInt(heightKey, 0)
                // restore is always true on this path.
                instance!!.onNativeCreate(dpi, displaySize, retinaScale, deviceUID, deviceName, deviceModel,
                    deviceOs, bundleID, language, widthPixels, heightPixels, true, resolveAppContext()!!.assets)
            }
            if (systemSound == null) {
                systemSound = MediaActionSound()
                // Only this path preloads a sound; createInstance just constructs the player.
                systemSound!!.load(0)
            }
            return instance
        }
    }

    /**
     * Message.obj payload for sendFeedbackMessage. As an inner class, each instance holds a
     * reference to its adapter.
     */
    inner class FeedbackEmail {
        var recipient:String? = null
        var subject:String? = null
        var body:String? = null
    }

    /**
     * Message.obj payload for openKeyboardMessage; CallbackHandler unwraps every field with !!.
     */
    inner class TextWithSelection {
        var text: String? = null
        var selectedText: String? = null
        var suffix: String? = null
    }

    /**
     * Equality and hash use only width and height, so keys built separately for the same size find
     * the same cache entry. For example, width 8 and height 12 hash the string "8:12".
     */
    inner class GlyphCacheKey {
        var width = 0
        var height = 0

        override fun equals(other: Any?): Boolean {
            val rhs = other as GlyphCacheKey
            return rhs.width == width && rhs.height == height
        }
        override fun hashCode(): Int {
            var sb = "$width:$height"
            return sb.hashCode()
        }
    }

    /**
     * findGlyph's result: which typeface and text size to use, the ascent rounded up to whole
     * pixels, and the fraction that rounding added.
     */
    inner class GlyphInfo {
        var typefaceIndex = 0
        var ascent = 0f
        var baseline = 0f
        var textSize = 0f
    }

    /**
     * Tries every typeface in fonts at text sizes from 4 up to but not including 64, in steps of
     * 1/16, which is 960 sizes per typeface. It keeps the size with the smallest
     * measureGlyphError, and the strict < keeps the first, smallest size on ties. The result is
     * cached, so only the first request for a size pays for the search.
     */
    fun findGlyph(width: Int, height: Int): GlyphInfo? {
        val key = GlyphCacheKey()
        key.width = width
        key.height = height

        var cachedGlyph = glyphCache[key]
        if (cachedGlyph == null)
        {
            var maxFontError = Float.MAX_VALUE
            var bestTypefaceIndex = -1
            var bestTextSize = 0.0f

            for (fontIndex in fonts.indices)
            {
                var textSize = 4f
                while (textSize < 64f)
                {
                    val error = measureGlyphError(width, height, fonts[fontIndex], textSize)
                    if (error < maxFontError)
                    {
                        bestTypefaceIndex = fontIndex
                        bestTextSize = textSize
                        maxFontError = error
                    }
                    textSize += 0.0625f
                }
            }
            // Reached only when no measured error fell below Float.MAX_VALUE, for example when
            // fonts is empty.
            if (bestTypefaceIndex == -1)
                return null

            val paint = Paint()
            paint.typeface = fonts[bestTypefaceIndex]
            paint.textAlign = Paint.Align.LEFT
            paint.textSize = bestTextSize
            paint.isAntiAlias = true

            // fontMetrics.ascent is negative above the baseline, so it is negated into a positive
            // height.
            val ascent = -paint.fontMetrics.ascent
            cachedGlyph = GlyphInfo()
            cachedGlyph!!.typefaceIndex = bestTypefaceIndex
            // ascent is rounded up and baseline keeps the difference. For example, a raw ascent of
            // 11.3 gives ascent 12 and baseline 0.7.
            cachedGlyph!!.ascent = ceil(ascent)
            cachedGlyph!!.baseline = cachedGlyph!!.ascent - ascent
            cachedGlyph!!.textSize = bestTextSize

            glyphCache[key] = cachedGlyph
        }
        return cachedGlyph
    }

    /**
     * Squared distance between the requested size and the font's measured heights: width is
     * matched against the bounds height of "x" and height against that of "A". For example, an x
     * height of 7 and a cap height of 10, for a request of 8 by 12, give 1 + 4 = 5.
     */
    fun measureGlyphError(width: Int, height: Int, typeface: Typeface, textSize: Float): Float {
        val paint = Paint()
        paint.typeface = typeface
        paint.textAlign = Paint.Align.LEFT
        paint.textSize = textSize
        paint.isAntiAlias = true

        val lowercaseBounds = Rect()
        paint.getTextBounds("x", 0, 1, lowercaseBounds)
        val lowercaseHeight = lowercaseBounds.height().toFloat()

        val capitalBounds = Rect()
        paint.getTextBounds("A", 0, 1, capitalBounds)
        val capitalHeight = capitalBounds.height().toFloat()

        val errorWidth = lowercaseHeight - width
        val errorHeight = capitalHeight - height
        return errorWidth * errorWidth + errorHeight * errorHeight
    }

// callbacks from C++
    @Keep
    fun onAlertSound() {
        // Like the other UI callbacks below, this only queues a message. The work happens later on
        // the handler's thread, so native code does not wait for it.
        val message = callbackHandler.obtainMessage(alertSoundMessage)
        callbackHandler.sendMessage(message)
    }

    @Keep
    fun onCloseKeyboardNativeCallback() {
        val message = callbackHandler.obtainMessage(closeKeyboardMessage)
        callbackHandler.sendMessage(message)
    }

    @Keep
    fun onEnableRotationMatrix(enabled: Int)
    {
        // arg1 carries the flag unchanged; CallbackHandler passes it to setSensorListening.
        val message = callbackHandler.obtainMessage(enableRotationMessage, enabled, 0)
        callbackHandler.sendMessage(message)
    }

    @Keep
    fun onFreeDiskSpace(): Long {

        try {
            val stat = StatFs(Environment.getExternalStorageDirectory().path)
            // toLong before multiplying keeps large volumes from overflowing Int: 2,000,000 blocks
            // of 4096 bytes is 8,192,000,000 bytes.
            val bytesAvailable = stat.availableBlocks.toLong() * stat.blockSize
            return bytesAvailable
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // -1 tells native code the size could not be read.
        return -1
        }

    @Keep
    fun onHideSystemBars(immersive: Boolean) {
        val message = callbackHandler.obtainMessage(hideSystemBarsMessage)
        // CallbackHandler turns 1 into mode 0 and 0 into mode 1.
        message.arg1 = if (immersive) 1 else 0
        callbackHandler.sendMessage(message)
    }

    @Keep
    @TargetApi(Build.VERSION_CODES.M)
    fun onIsDevicePinSecured(): Int {
        // Throws from !! when resolveAppContext finds no context; otherwise returns 1 for a
        // secured device and 0 for one that is not.
        val ctx = resolveAppContext()
        val keyguardManager = ctx!!.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return if (keyguardManager.isDeviceSecure) {
            Log.i("MES","Device is secure!")
            1
        } else
            0
    }

    @Keep
    fun onMoveApplicationToBackground() {
        val message = callbackHandler.obtainMessage(moveToBackMessage)
        callbackHandler.sendMessage(message)
    }

    @Keep
    fun onOpenBrowserNativeCallback(url: String) {
        val message = callbackHandler.obtainMessage(openBrowserMessage, 0, 0, url)
        callbackHandler.sendMessage(message)
    }

    @Keep
    fun onOpenKeyboardNativeCallback(layout: Int, text: String, selectedText: String, suffix: String, multiline: Boolean) {
        val textWithSelection = TextWithSelection()
        textWithSelection.text = text
        textWithSelection.selectedText = selectedText
        textWithSelection.suffix = suffix

        // layout goes in arg1, multiline as 1 or 0 in arg2, and the strings in obj.
        val message = callbackHandler.obtainMessage(openKeyboardMessage, layout, if (multiline) 1 else 0, textWithSelection)
        callbackHandler.sendMessage(message)
    }

    @Keep
    fun onQueryMobileConnectionLine(): Int {
        // Returns 1 only when some mobile network is connected and no Wi-Fi network is; a failure
        // to list the networks returns 0.
        var connectedWiFi: Boolean = false
        var connectedMobile: Boolean = false
        val info: Array<NetworkInfo>
        try {
            val ctx = resolveAppContext()
            val connectivityManager = ctx!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            info = connectivityManager.allNetworkInfo

        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }
        for (networkInfo in info) {
            try {
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI)
                    if (networkInfo.isConnected)
                        connectedWiFi = true
                if (networkInfo.type == ConnectivityManager.TYPE_MOBILE)
                    if (networkInfo.isConnected)
                        connectedMobile = true

            } catch (e: Exception) {
                e.printStackTrace()
                // An exception on one entry stops the scan and keeps whatever flags were already
                // set.
                break
            }
        }
        return if (!connectedWiFi && connectedMobile) 1 else 0
    }

    @Keep
    fun onSendNativeFeedbackCallback(recipient: String, subject: String, message: String) {
        val feedbackEmail = FeedbackEmail()
        feedbackEmail.recipient = recipient
        feedbackEmail.subject = subject
        feedbackEmail.body = message

        val msg = callbackHandler.obtainMessage(sendFeedbackMessage, 0, 0, feedbackEmail)
        callbackHandler.sendMessage(msg)
    }

    @Keep
    fun onSetIdleTimer(enabled: Int) {
        val message = callbackHandler.obtainMessage(setIdleTimerMessage, enabled, 0)
        callbackHandler.sendMessage(message)
    }

    @Keep
    fun onSetSecureMode(secure: Boolean) {
        // Unlike the queued callbacks, this calls the activity directly from the calling thread.
        val activity = mesActivity.bridge.activity
        activity?.setScreenFlagAsync(secure)
    }

    @Keep
    fun onShowSystemBars() {
        val message = callbackHandler.obtainMessage(showSystemBarsMessage)
        callbackHandler.sendMessage(message)
    }

    /**
     * Writes key to an encrypted file named alias under filesDir/keys, using the AndroidX master
     * key and a keyset alias equal to alias. An existing file is never overwritten: the call
     * returns false and the stored value is kept.
     */
    @Keep
    @Throws(IOException::class, GeneralSecurityException::class)
    fun addSecureKey(alias: String, key: ByteArray): Boolean {
        val masterKeyAlias: String

        masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        val ctx = resolveAppContext()
        // The path is built by concatenation from filesDir, in the same way getSecureKey and
        // removeSecureKey rebuild it.
        var keysDir: String = "" + ctx?.filesDir?.absolutePath + File.separator + "keys"
        val dirFile = File(keysDir)
        if (!dirFile.exists())
            dirFile.mkdirs()

        val secretFile = File(keysDir, alias)
        Log.i("MES", secretFile.exists().toString())
        if (!secretFile.exists()) {
            val encryptedFile = EncryptedFile.Builder(secretFile, resolveAppContext()!!, masterKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).setKeysetAlias(alias).build()

            val outputStream = encryptedFile.openFileOutput()
            outputStream.write(key)
            outputStream.close()
        } else {
            return false
        }
        return true
    }

    @Keep
    fun cameraFocus(x: Float, y: Float) {
        cameraController!!.focusAt(x, y)
    }

    /**
     * Closes a stream and forgets it. An id that isn't open throws from the !! before the entry is
     * removed, and only an IOException from close is caught.
     */
    @Keep
    fun closeStream(streamId: Int) {
        try {
            inputStreams!![streamId]!!.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        inputStreams!!.remove(streamId)
    }

    @Keep
    fun copyToClipboard(content: String) {
        var activity = mesActivity.bridge.activity
        if (activity != null)
            activity.copyToClipboard(content)
    }

    @Keep
    fun deinitCamera() {
        if (cameraController == null)
            return
        cameraController!!.release()
    }

    @Keep
    fun flashMode(mode: Int) {
        cameraController!!.setFlashMode(mode)
    }

    @Keep
    fun getCameraDisplayOrientation(): Int  = cameraController!!.displayOrientation

    @Keep
    fun getGlyphBase(width: Int, height: Int): Float {
        // Returns the rounded-up ascent from findGlyph, or 0 when no size could be found.
        val foundGlyph = findGlyph(width, height) ?: return 0.0f
        return foundGlyph.ascent
    }

    /**
     * Draws one codepoint in white on a transparent ARGB_8888 bitmap, using the typeface and size
     * that findGlyph picked for this width and height.
     */
    @Keep
    fun getGlyphBitmap(width: Int, height: Int, codepoint: Int): Bitmap? {
        if (codepoint < 0)
            return null

        val foundGlyph = findGlyph(width, height) ?: return null

        val paint = Paint()
        paint.typeface = fonts[foundGlyph.typefaceIndex]
        paint.textAlign = Paint.Align.LEFT
        paint.textSize = foundGlyph.textSize
        paint.color = Color.WHITE
        paint.isAntiAlias = true

        // Character.toChars gives a surrogate pair above the Basic Multilingual Plane and throws
        // above the Unicode range, so text is one or two chars long.
        val text = String(Character.toChars(codepoint))

        val glyphBounds = Rect()
        paint.getTextBounds(text, 0, text.length, glyphBounds)

        var glyphWidth = ceil(paint.measureText(text)).toInt()
        // The top is the larger of the glyph's own top and the font ascent, so glyphs of one size
        // share a baseline unless a glyph rises above the ascent. For example, a bounds.top of -9
        // and an ascent of -11.3 give a glyphTop of 11.3; with a bounds.bottom of 3, the height is
        // 3 + 12 = 15.
        val glyphTop = max(-glyphBounds.top.toFloat(), -paint.ascent())
        val glyphHeight = glyphBounds.bottom + ceil(glyphTop).toInt()

        if (glyphWidth < 1)
            glyphWidth = 1

        // Both sides are clamped to at least 1 because createBitmap rejects zero sizes.
        val bitmap = Bitmap.createBitmap(glyphWidth, if (glyphHeight < 1) 1 else glyphHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        // Adding baseline shifts the drawing line by the fraction that findGlyph added when it
        // rounded ascent up.
        canvas.drawText(text, 0f, glyphTop + foundGlyph.baseline, paint)

        return bitmap
    }

    @Keep
    fun getNumberOfCameras(): Int = CameraController.factory.getCameraCount()

    /**
     * Decrypts the file written by addSecureKey into outKey with a single read, which fills at
     * most outKey.size bytes. Returns false when no file exists or an IOException occurs, while a
     * GeneralSecurityException propagates.
     */
    @Keep
    @Throws(IOException::class, GeneralSecurityException::class)
    fun getSecureKey(alias: String, outKey: ByteArray): Boolean {

        var masterKeyAlias: String = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        val ctx = resolveAppContext()
        var keysDir: String = "" + ctx?.filesDir?.absolutePath + File.separator + "keys"

        val secretFile = File(keysDir, alias)

        if (!secretFile.exists())
            return false

        try {
            val encryptedFile = EncryptedFile.Builder(secretFile, resolveAppContext()!!, masterKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).setKeysetAlias(alias).build()
            encryptedFile.openFileInput().use { it.read(outKey) }

        } catch (e: IOException) {

            Log.i("MES",e.message.toString())
            return false
        }
        return true
    }

    @Keep
    fun getSupportedBiometry(): Int {
        // 1 when the activity reports authentication as available; 0 otherwise or with no activity
        // attached.
        val activity = mesActivity.bridge.activity ?: return 0
        return if (activity.isAuthAvailable()) 1 else 0
    }

    @Keep
    fun getTextFieldHeight(): Int {
        val activity = mesActivity.bridge.activity ?: return 0
        return activity.editorContentHeight
    }

    @Keep
    fun hasExposureLock(): Boolean = cameraController!!.isExposureLockSupported()

    @Keep
    fun hasFlash(): Boolean = cameraController!!.isFlashSupported()

    @Keep
    fun hideTextField() {
        val activity = mesActivity.bridge.activity
        activity?.postRefreshEditor()
    }

    @Keep
    fun initCamera(facing: Int,
                   targetWidth: Int,
                   targetHeight: Int,
                   targetFps: Int,
                   scanMode: Int) {
        // The controller lives in the companion, so all adapters share the one camera.
        cameraController = CameraController(facing, targetWidth, targetHeight, targetFps, scanMode)
    }

    @Keep
    fun lockExposure(lock: Boolean) {
        cameraController!!.setAutoExposureLock(lock)
    }

    @Keep
    fun openBiometryAuth(title: String, description: String, cancel: String) {
        // The !! throws on the calling thread when no activity is attached; the prompt itself is
        // shown on the UI thread.
        val activity = mesActivity.bridge.activity!!
        activity.runOnUiThread { showBiometryPrompt(title, description, cancel) }
    }

    @Keep
    fun openContactPicker() {
        val activity = mesActivity.bridge.activity
        activity?.pickContact()
    }

    @Keep
    fun openMediaPicker(mode: Int) {
        val activity = mesActivity.bridge.activity
        activity?.pickFile(mode)
    }

    /**
     * A new id is one more than the largest open id, or 0 when none is open. For example, open ids
     * {0, 2} give 3, and closing the highest id lets it be reused. Returns -1 when there is no
     * activity or the resolver cannot find the content.
     */
    @Keep
    fun openStream(uriStr: String): Int {
            val id = (inputStreams!!.keys.maxOrNull() ?: -1) + 1
            val rawUri = Uri.parse(uriStr)
            Log.i("MES", "Opening droidstream: $uriStr")
            val activity = mesActivity.bridge.activity
            if (activity == null) {
                return -1
            } else {
                try {
                    inputStreams!![id] = activity.contentResolver.openInputStream(rawUri)!!
                    return id
                }catch (e: FileNotFoundException)
                {
                    e.printStackTrace()
                    return -1
                }
            }
        }

    /**
     * Returns InputStream.read's byte count, which is -1 at end of stream, and -2 for an unknown
     * id or an IOException, so native code can tell the end of data from an error.
     */
    @Keep
    fun readStream(streamId: Int, buffer: ByteArray): Int {
        try {
            val stream = inputStreams!![streamId]
            return stream?.read(buffer) ?: -2

        } catch (e: IOException) {
            e.printStackTrace()
            return -2
        }
    }

    /**
     * Deletes only the encrypted file; returns false when it does not exist or cannot be deleted.
     */
    @Keep
    fun removeSecureKey(alias: String): Boolean {

        var keysDir: String =
            "" + resolveAppContext()?.filesDir?.absolutePath + File.separator + "keys"
        var secretFile: File = File(keysDir, alias)
        if (!secretFile.exists()) {
            return false
        } else {
            return secretFile.delete()
        }
    }

    @Keep
    fun requestPermission(what: Int) {
        val activity = mesActivity.bridge.activity
        activity?.requestPermission(what)
    }

    @Keep
    fun setFont(width: Int, height: Int) {
        // Uses the companion's instance rather than this. With an activity attached and no glyph
        // found, the !! throws; with no activity, the arguments are never evaluated.
        val foundGlyph = instance?.findGlyph(width, height)

        val activity = mesActivity.bridge.activity
        activity?.setEditorTextStyle(foundGlyph!!.textSize, fonts[foundGlyph.typefaceIndex])
    }

    @Keep
    fun setTextFieldMargins(left: Int, top: Int, right: Int, bottom: Int) {
        val activity = mesActivity.bridge.activity
        activity?.setEditorMargins(left, top, right, bottom)
    }

    @Keep
    fun setTextFieldOverlayClip(left: Int, top: Int, right: Int, bottom: Int) {
        val activity = mesActivity.bridge.activity
        activity?.setContainerMargins(left, top, right, bottom)
    }

    @Keep
    fun shareTextWithOtherApp(title: String, text: String) {
        // Same pattern as openBiometryAuth: the !! runs on the calling thread and the share runs
        // on the UI thread.
        val activity = mesActivity.bridge.activity!!
        activity.runOnUiThread { shareText(title, text) }
    }

    @Keep
    fun startCamera() {
        cameraController!!.startPreview()
    }

    @Keep
    fun stopCamera() {
        cameraController!!.stopPreview()
    }

    @Keep
    fun systemSound(sound: Int) {
        // sound goes straight to MediaActionSound.play; the player exists only after
        // createInstance or restoreInstance.
        systemSound!!.play(sound)
    }

    @Keep
    fun takePicture() {
        cameraController!!.takePicture()
    }
}
