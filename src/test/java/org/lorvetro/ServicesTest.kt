/*
 * Checks the platform services the native adapter uses. Intents are checked for browser, mail,
 * share and pickers, and services for clipboard, managed options, sounds, disk, keyguard,
 * connectivity, biometry and permissions. Encrypted key files, stream handles and storage
 * directories are checked too. Each test launches the activity, calls the adapter, idles the main
 * looper where work is posted, and checks either Robolectric shadows or the strings engine()
 * recorded. One test destroys the activity to check the values the static getters fall back to
 * once no activity is live.
 */
package org.lorvetro

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.RestrictionsManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.media.AudioManager
import android.media.MediaActionSound
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.ContactsContract
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaActionSound
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File

class ServicesTest : AppTest() {
    @Test
    fun browserMailAndShareStartTheirIntents() {
        val activity = launch().get()
        val adapter = activity.nativeAdapter
        adapter.onOpenBrowserNativeCallback("https://a.org/b")
        idle()
        val view = shadowOf(activity).nextStartedActivity
        // The browser call starts a plain view intent carrying the URL unchanged.
        assertEquals(listOf(Intent.ACTION_VIEW, Uri.parse("https://a.org/b")), listOf(view.action, view.data))
        adapter.onSendNativeFeedbackCallback("to@a.org", "Subject", "Body")
        idle()
        val mail = shadowOf(activity).nextStartedActivity
        // The mail intent's data is a bare mailto: with no address; subject and body travel as
        // extras.
        assertEquals(listOf(Intent.ACTION_SENDTO, Uri.parse("mailto:"), "Subject", "Body"),
            listOf(mail.action, mail.data, mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT)))
        // The recipient goes only in the EXTRA_EMAIL array, as a single entry.
        assertArrayEquals(arrayOf("to@a.org"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        adapter.shareTextWithOtherApp("Title", "Text")
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        // Sharing is wrapped in a chooser whose title is the first argument.
        assertEquals(listOf(Intent.ACTION_CHOOSER, "Title"), listOf(chooser.action, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The wrapped intent sends the second argument as plain text.
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Text"), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun clipboardAndManagedOptionsAndTheFallbacksWithoutTheActivity() {
        val controller = launch()
        val activity = controller.get()
        activity.nativeAdapter.copyToClipboard("copied")
        // The static getter reads back what the adapter copied while the activity is live.
        assertEquals("copied", mesNativeAdapter.getClipboard())
        shadowOf(activity.getSystemService(RestrictionsManager::class.java))
            .setApplicationRestrictions(Bundle().apply { putString("server", "s1") })
        assertEquals("s1", mesNativeAdapter.getManagedOption("server"))
        // A key missing from the restrictions bundle gives an empty string, not null.
        assertEquals("", mesNativeAdapter.getManagedOption("absent"))
        // Biometry is made available before teardown, so the later 0 comes from the missing
        // activity, not from the manager.
        biometry(activity).setCanAuthenticate(true)
        // The file exists, so the later -1 also comes from the missing activity.
        val file = File(activity.cacheDir, "f").apply { writeText("x") }
        // After destroy every check below must take its no-activity fallback.
        controller.pause().stop().destroy()
        assertEquals("", mesNativeAdapter.getClipboard())
        assertEquals("", mesNativeAdapter.getManagedOption("server"))
        assertEquals(0, activity.nativeAdapter.getSupportedBiometry())
        assertEquals(-1, activity.nativeAdapter.openStream(Uri.fromFile(file).toString()))
    }

    /**
     * Reaches the Robolectric shadow behind the activity's BiometricManager, whose availability
     * the tests set.
     */
    private fun biometry(activity: mesActivity) =
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))

    @Test
    fun alertSoundPlaysTheNotificationRingtoneAndSystemSoundAMediaActionSound() {
        val activity = launch().get()
        val sound = DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        // Registers a 100 ms clip with no preparation delay, so a shadow player given the
        // notification ringtone can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(sound, ShadowMediaPlayer.MediaInfo(100, 0))
        activity.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val players = mutableListOf<ShadowMediaPlayer>()
        // Captures the shadow of each player created, so single() below proves the alert makes
        // exactly one.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        activity.nativeAdapter.onAlertSound()
        idle()
        assertEquals(sound, players.single().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        activity.nativeAdapter.systemSound(MediaActionSound.FOCUS_COMPLETE)
        // No idle comes first, so the system sound is played within the call itself.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.FOCUS_COMPLETE))
    }

    @Test
    fun queriesMoveToBackDiskKeyguardAndMobileLine() {
        val activity = launch().get()
        val adapter = activity.nativeAdapter
        adapter.onMoveApplicationToBackground()
        idle()
        // The background request is posted, so it shows only after idle.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4_000_000, 3_500_000, 3_000_000)
        // Stats are total, free and available blocks; the result is the available count 3_000_000
        // times the 4096-byte block size, so the free count must not be used.
        assertEquals(3_000_000L * 4096, adapter.onFreeDiskSpace())
        val keyguard = shadowOf(activity.getSystemService(KeyguardManager::class.java))
        for (secure in listOf(true, false)) {
            keyguard.setIsDeviceSecure(secure)
            // A secured device gives 1 and an unsecured one 0.
            assertEquals(if (secure) 1 else 0, adapter.onIsDevicePinSecured())
        }
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Builds a network entry that is available, with up deciding both connected state and
        // flag.
        fun net(type: Int, up: Boolean) = connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(
            if (up) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up))
        // The mobile line is 1 only when mobile is up and Wi-Fi is down; both up, or both down,
        // give 0.
        for ((mobile, wifi, line) in listOf(Triple(true, false, 1), Triple(true, true, 0), Triple(false, false, 0))) {
            net(ConnectivityManager.TYPE_MOBILE, mobile)
            net(ConnectivityManager.TYPE_WIFI, wifi)
            assertEquals(line, adapter.onQueryMobileConnectionLine())
        }
    }

    @Test
    fun biometryIsQueriedAndThePromptOutcomeReachesTheEngine() {
        val activity = launch().get()
        val adapter = activity.nativeAdapter
        for (can in listOf(true, false)) {
            biometry(activity).setCanAuthenticate(can)
            assertEquals(if (can) 1 else 0, adapter.getSupportedBiometry())
        }
        // Opens a prompt, lets drive act on it, then returns the last engine call, which carries
        // the outcome.
        fun outcome(drive: (BiometricPrompt) -> Unit): String {
            adapter.openBiometryAuth("Title", "Description", "Cancel")
            idle()
            drive(ShadowBiometricPrompt.getCurrentPrompt()!!)
            idle()
            return engine().last()
        }
        assertEquals("onNativeBiometryResult(0)", outcome { prompt ->
            assertEquals(listOf("Title", "Description", "Cancel"), listOf(prompt.title, prompt.description, prompt.negativeButtonText))
            // The negative button's listener is read from the prompt's private field and clicked;
            // it reports 0, as a cancel does.
            val button = ReflectionHelpers.getField<Any>(prompt, "mNegativeButtonInfo")
            ReflectionHelpers.getField<DialogInterface.OnClickListener>(button, "listener").onClick(null, DialogInterface.BUTTON_NEGATIVE)
        })
        assertEquals("onNativeBiometryResult(1)", outcome { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
        assertEquals("onNativeBiometryResult(0)", outcome { ShadowBiometricPrompt.cancelCurrentSession() })
    }

    @Test
    fun pickersHandThePickedUriToTheEngine() {
        val activity = launch().get()
        val adapter = activity.nativeAdapter
        adapter.openContactPicker()
        val contact = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), listOf(contact.intent.action, contact.intent.data))
        shadowOf(activity).receiveResult(contact.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://contacts/7")))
        idle()
        // A picked contact reaches the engine as kind 1 with its URI.
        assertEquals("sendPickedUri(1, content://contacts/7)", engine().last())
        val uri = Uri.fromFile(File(activity.cacheDir, "picked").apply { writeBytes(byteArrayOf(1, 2, 3)) }).toString()
        // Media modes and the MIME types their GET_CONTENT intents must carry; only mode 5 is
        // answered with RESULT_OK.
        for ((mode, type) in listOf(0 to "image/*", 1 to "video/*", 5 to "*/*")) {
            adapter.openMediaPicker(mode)
            val media = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(listOf(Intent.ACTION_GET_CONTENT, type), listOf(media.action, media.type))
            assertTrue(media.hasCategory(Intent.CATEGORY_OPENABLE))
            val ok = mode == 5
            shadowOf(activity).receiveResult(media, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent().setData(Uri.parse(uri)))
            idle()
            // A cancelled pick still reaches the engine, as kind 2 with an empty URI.
            assertEquals("sendPickedUri(2, ${if (ok) uri else ""})", engine().last())
        }
        // Two streams are opened on the same three-byte file.
        val (id, open) = List(2) { adapter.openStream(uri) }
        val buffer = ByteArray(8)
        assertEquals(3, adapter.readStream(id, buffer))
        assertArrayEquals(byteArrayOf(1, 2, 3), buffer.copyOf(3))
        // After the three bytes, a read at end of file gives -1.
        assertEquals(-1, adapter.readStream(id, buffer))
        adapter.closeStream(id)
        // A closed handle gives -2, telling an unknown handle apart from end of file.
        assertEquals(-2, adapter.readStream(id, buffer))
        // A new open gets a handle different from the still-open one, which reads all three bytes
        // from the start on its own.
        assertNotEquals(open, adapter.openStream(uri))
        assertEquals(3, adapter.readStream(open, buffer))
        // A file that cannot be opened gives -1 rather than a handle.
        assertEquals(-1, adapter.openStream(Uri.fromFile(File(activity.cacheDir, "missing")).toString()))
    }

    @Test
    fun permissionsAreRequested() {
        val activity = launch().get()
        for ((what, permission) in listOf(0 to Manifest.permission.CAMERA, 1 to Manifest.permission.READ_CONTACTS,
                2 to Manifest.permission.POST_NOTIFICATIONS, 9 to Manifest.permission.POST_NOTIFICATIONS)) {
            activity.nativeAdapter.requestPermission(what)
            assertArrayEquals(arrayOf(permission), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        }
    }

    @Test
    fun secureKeysAreKeptEncrypted() {
        val activity = launch().get()
        val adapter = activity.nativeAdapter
        val key = "secret-key-bytes".toByteArray()
        assertTrue(adapter.addSecureKey("k", key))
        // The stored file must not contain the key bytes in the clear.
        assertFalse(File(activity.filesDir, "keys/k").readText(Charsets.ISO_8859_1).contains("secret-key-bytes"))
        // A second add under the same name fails, and the read below still returns the first key.
        assertFalse(adapter.addSecureKey("k", ByteArray(4)))
        val out = ByteArray(key.size)
        // The output buffer is sized to the stored key.
        assertTrue(adapter.getSecureKey("k", out))
        assertArrayEquals(key, out)
        assertTrue(adapter.removeSecureKey("k"))
        // Removing an already removed key reports false.
        assertFalse(adapter.removeSecureKey("k"))
        assertFalse(adapter.getSecureKey("k", out))
    }

    @Test
    fun directoriesAreMadeAndAMountedStoragePassesTheNewOneOn() {
        val activity = launch().get()
        assertEquals(File(activity.filesDir, "mes").path, mesNativeAdapter.internalDirectory)
        for (dir in listOf("${mesNativeAdapter.internalDirectory}/resource", "${mesNativeAdapter.internalDirectory}/app",
                "${mesNativeAdapter.externalDirectory}/cache"))
            // Each directory must exist after launch, not merely be named.
            assertTrue(dir, File(dir).isDirectory)
        val card = File(activity.cacheDir, "card")
        ShadowEnvironment.setExternalStoragePublicDirectory(card.toPath())
        // The storage receiver runs directly with a mount intent after the public directory is
        // pointed at card.
        mesStorageMountReceiver().onReceive(activity, Intent(Intent.ACTION_MEDIA_MOUNTED))
        // The engine gets the unchanged internal directory and the new package folder under card,
        // then a cache-changed call, in that order.
        assertEquals(listOf("onNativeSetMesDirectories(${mesNativeAdapter.internalDirectory}, $card/Android/data/org.lorvetro)",
            "onNativeCacheDirectoryChanged()"), engine().takeLast(2))
    }
}
