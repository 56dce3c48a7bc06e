/*
 * Robolectric tests that drive mesNativeAdapter's camera methods against ShadowCamera, then read
 * back the camera parameters and the engine calls these methods cause. camera registers a camera
 * with a given facing and orientation 90 and returns its parameters. The tests rely on those
 * parameters reflecting later changes, so they can add supported values before the adapter opens
 * the camera and inspect what it set afterwards. settings picks the five values the tests compare.
 * Each test gets its adapter from a launched activity, and release deinits the camera after every
 * test.
 */
package org.lorvetro

import android.graphics.Bitmap
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import app.camera.CameraController
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream

class CameraTest : AppTest() {
    private fun camera(id: Int, facing: Int = 0): Camera.Parameters {
        ShadowCamera.addCameraInfo(id, CameraInfo().also { it.facing = facing; it.orientation = 90 })
        return Camera.open(id).parameters
    }

    private fun adapter() = launch().get().nativeAdapter

    /**
     * Shadow of whichever camera CameraController holds open at the moment it is read.
     */
    private val open get() = shadowOf(CameraController.getCamera())

    private fun settings(p: Camera.Parameters) = listOf("preview-size", "picture-size", "preview-fps-range", "focus-mode", "scene-mode").map(p::get)

    @After fun release() { mesNativeAdapter.instance?.deinitCamera() }

    @Test
    fun initCameraOpensTheFacingAndConfiguresIt() {
        val front = camera(0, CameraInfo.CAMERA_FACING_FRONT)
        val back = camera(1)
        back.set("focus-mode-values", "auto,continuous-picture")
        for (p in listOf(front, back)) p.set("scene-mode-values", "auto,barcode")
        val adapter = adapter()
        assertEquals(2, adapter.getNumberOfCameras())
        // The first argument selects by facing, not by id: 1 opens the back camera, registered as
        // id 1 here, and 0 later opens the front camera, id 0.
        adapter.initCamera(1, 600, 460, 15000, 1)
        // A 600x460 request at 15000 gave a 640x480 preview and a fixed 15000,15000 range. With
        // the last argument 1, the barcode scene mode was chosen.
        assertEquals(listOf("640x480", "800x600", "15000,15000", "continuous-picture", "barcode"), settings(back))
        assertEquals(0, adapter.getCameraDisplayOrientation())
        val camera = open
        adapter.stopCamera()
        // stopCamera only stops the preview; startCamera restarts it on the same camera object.
        assertFalse(camera.isPreviewing)
        adapter.startCamera()
        assertTrue(camera.isPreviewing)
        adapter.deinitCamera()
        assertTrue(camera.isReleased)
        adapter.initCamera(0, 320, 240, 30000, 0)
        // A 320x240 request at 30000 gives a 320x240 preview and the range 10000,30000. With the
        // last argument 0, no scene mode is set even though barcode is supported.
        assertEquals(listOf("320x240", "800x600", "10000,30000", "auto", null), settings(front))
        assertEquals(3, adapter.getCameraDisplayOrientation())
    }

    @Test
    fun withoutAMatchingCameraCallsDoNothing() {
        camera(0, CameraInfo.CAMERA_FACING_FRONT)
        val adapter = adapter()
        // Only a front camera exists, so initCamera(1) finds no match. Every later call then does
        // nothing instead of throwing.
        adapter.initCamera(1, 640, 480, 30000, 0)
        adapter.run { startCamera(); stopCamera(); takePicture(); cameraFocus(1f, 1f); lockExposure(true); flashMode(1) }
        assertEquals(0, adapter.getCameraDisplayOrientation())
        assertFalse(adapter.hasFlash() || adapter.hasExposureLock())
    }

    @Test
    fun framesAndScannedBarcodesReachTheEngine() {
        camera(0)
        val qr = QRCodeWriter().encode("mes-42", BarcodeFormat.QR_CODE, 480, 480)
        // A YUV 4:2:0 sized frame has 640*480 luma bytes plus half as many chroma bytes, 460800 in
        // all. The chroma bytes are all 128, and the luma is 0 where the 480x480 QR matrix is set
        // within the first 480 columns and -1 everywhere else.
        val frame = ByteArray(640 * 480 * 3 / 2) { i ->
            if (i >= 640 * 480) 128.toByte() else if (i % 640 < 480 && qr[i % 640, i / 640]) 0 else -1
        }
        val adapter = adapter()
        adapter.initCamera(1, 640, 480, 30000, 0)
        // With the last argument 0, the frame reaches the engine but is not scanned.
        open.invokePreviewCallback(frame)
        idle()
        adapter.deinitCamera()
        // Reopened with 1, the same frame is sent again and also decoded, so
        // sendBarcodeResult(mes-42) appears only once.
        adapter.initCamera(1, 640, 480, 30000, 1)
        open.invokePreviewCallback(frame)
        idle()
        val sent = "sendCameraFrame2(0, 640, 480, byte[460800], null, 0)"
        assertEquals(listOf(sent, sent, "sendBarcodeResult(mes-42)"), engine().filter { it.startsWith("send") })
    }

    @Test
    fun aPictureIsDecodedForTheEngine() {
        camera(0)
        val adapter = adapter()
        adapter.initCamera(1, 640, 480, 30000, 0)
        // ShadowCamera delivers an empty JPEG: a real one is fed in
        val field = CameraController::class.java.getDeclaredField("pictureCallback").apply { isAccessible = true }
        val callback = field.get(null) as Camera.PictureCallback
        val jpeg = ByteArrayOutputStream()
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        // Wraps the saved callback so it receives a real 64x48 JPEG in place of the shadow's data.
        field.set(null, Camera.PictureCallback { _, c -> callback.onPictureTaken(jpeg.toByteArray(), c) })
        adapter.stopCamera()
        adapter.takePicture()
        // takePicture leaves the preview running even though stopCamera was called first.
        assertTrue(open.isPreviewing)
        // A picture arrives as type 1 with the 800x600 picture size, null bytes and a decoded
        // bitmap.
        val line = "sendCameraFrame2(1, 800, 600, null, 64x48, 0)"
        val end = System.currentTimeMillis() + 5000
        // The picture line arrives asynchronously, so the test polls the log for up to five
        // seconds.
        while (line !in engine() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(line in engine())
    }

    @Test
    fun focusFlashAndExposure() {
        val p = camera(0)
        p.set("focus-mode-values", "auto,continuous-picture")
        p.set("max-num-focus-areas", 0)
        val adapter = adapter()
        adapter.initCamera(1, 640, 480, 30000, 0)
        adapter.cameraFocus(320f, 240f)
        // With max-num-focus-areas at 0, cameraFocus sets no area.
        assertNull(p.get("focus-areas"))
        p.set("max-num-focus-areas", 1)
        adapter.cameraFocus(320f, 240f)
        // The tap switches focus mode to auto and sets a single area 200 units wide and high with
        // weight 800.
        assertEquals(listOf("auto", "(-200,-200,0,0,800)"), listOf(p.focusMode, p.get("focus-areas")))
        adapter.cameraFocus(640f, 0f)
        // A tap at a corner still yields an area inside the -1000 to 1000 range.
        assertEquals("(800,-800,1000,-600,800)", p.get("focus-areas"))
        open.invokeAutoFocusCallback(true, CameraController.getCamera())
        // When autofocus completes, the mode goes back to continuous-picture.
        assertEquals("continuous-picture", p.focusMode)

        val flash = listOf(null, "auto,torch", "on").map {
            if (it == null) p.remove("flash-mode-values") else p.set("flash-mode-values", it)
            adapter.hasFlash()
        }
        // hasFlash is true only when the supported modes include on; auto and torch alone do not
        // count.
        assertEquals(listOf(false, false, true), flash)
        // flashMode codes as traced here: 1 sets on, 2 sets auto, and 0 sets off.
        assertEquals(listOf("on", "auto", "off"), listOf(1, 2, 0).map { adapter.flashMode(it); p.flashMode })
        p.set("auto-exposure-lock-supported", "true")
        adapter.lockExposure(true)
        assertTrue(adapter.hasExposureLock() && p.autoExposureLock)
    }
}
