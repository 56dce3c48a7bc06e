/*
 * Opens a device camera through the android.hardware.Camera API and configures its preview size,
 * picture size, fps range, focus and scene mode from the constructor's targets. It then streams
 * each preview frame, and each captured JPEG as a Bitmap, to mesActivity.bridge. The camera, its
 * sizes, callbacks and texture live in static fields, so every instance and the static callbacks
 * share one open camera. Constructing a controller calls configureCamera right away, which opens
 * the camera and starts the preview. Control methods do nothing, or return a default, while no
 * camera is open. release stops the preview and frees the camera.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import org.lorvetro.mesActivity;

public final class CameraController {

    /**
     * Set by CameraFactory.open and cleared by release. A null value is what every control method
     * checks to detect that no camera is open.
     */
    private static Camera camera;
    /**
     * Chosen by choosePictureSize and used to label decoded pictures sent to the bridge.
     */
    private static Camera.Size pictureSize;
    /**
     * Chosen by choosePreviewSize. It labels each forwarded preview frame and scales focus
     * coordinates in computeFocusArea.
     */
    private static Camera.Size previewSize;
    private static Camera.CameraInfo cameraInfo;

    private static PreviewFrameCallback previewCallback;
    private static Camera.PictureCallback pictureCallback;
    /**
     * Kept as Object and only reached through reflection on surfaceTextureClass. It is created in
     * configureCamera and released in release.
     */
    private static Object surfaceTexture;
    /**
     * Index passed to Camera.open and Camera.getCameraInfo. It stays -1 when the search in open
     * finds no matching camera.
     */
    private static int cameraId;

    /**
     * Compared with backCameraType: 1 opens a back camera, and any other value opens a front
     * camera.
     */
    private int facing;
    private int targetFps;
    /**
     * A value of 1 turns on barcode detection in the preview callback and the barcode scene mode
     * in configureCamera.
     */
    private int scanMode;

    public static final CameraFactory factory = new CameraFactory();
    // value of the facing argument that selects the back camera
    private static final int backCameraType = 1;

    public static final int getCameraId() {
        return cameraId;
    }
    public static final Camera getCamera() {
        return camera;
    }
    public static final Camera.Size getPictureSize() {
        return pictureSize;
    }
    public static final Camera.Size getPreviewSize() {
        return previewSize;
    }
    public static final void setCameraId(int tempCameraId) {
        cameraId = tempCameraId;
    }
    public static final void setCamera(Camera tempCamera) {
        camera = tempCamera;
    }

    private int targetWidth;
    private int targetHeight;

    /**
     * These names are resolved with Class.forName, so the texture is created, attached and
     * released without a compile-time reference.
     */
    private String surfaceTextureClass = "android.graphics.SurfaceTexture";
    private String cameraClass = "android.hardware.Camera";

    public static final class CameraFactory {
        private CameraFactory() {
        }

        /**
         * First clears the shared camera and id. It takes the lowest-index camera whose facing
         * matches, and returns null if none matches or if any step throws, for example Camera.open
         * on a camera in use.
         */
        public final Camera open(boolean backFacing) {
            setCamera(null);

            try {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int cameraCount = getCameraCount();
                setCameraId(-1);

                // The loop ends as soon as an id is set, so the first match wins.
                for(int i = 0; i < cameraCount && getCameraId() == -1; i++) {
                    Camera.getCameraInfo(i, cameraInfo);

                    if (backFacing?(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK):(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)){
                        setCameraId(i);
                    }
                }

                if (getCameraId() != -1) {
                    setCamera(Camera.open(getCameraId()));
                }
                else
                {
                    Log.i("MES", "mesAndroidCamera: no android camera found");
                }
            }
            catch (Exception e) {
                Log.i("MES", "mesAndroidCamera: getCameraInstance failed");
            }

            return getCamera();
        }

        public final int getCameraCount() {
            return Camera.getNumberOfCameras();
        };

    }

    public static final class PreviewFrameCallback implements Camera.PreviewCallback {

        private final int scanMode;

        public PreviewFrameCallback(int scanMode) {
            this.scanMode = scanMode;
        }

        /**
         * Sends each barcode's raw value to the bridge, once per barcode found in the frame.
         */
        private static final void reportBarcodes(List<Barcode> list) {
            for (Barcode barcode : list) {
                String rawValue = barcode.getRawValue();
                Log.i("MES", "Found barcode: " + rawValue);
                mesActivity.bridge.sendBarcodeResult(rawValue);
            }
        }

        // barcode detection needs data in byte array format
        @Override
        public synchronized void onPreviewFrame(byte[] data, Camera camera) {
            // Detection runs only in scan mode 1. Its results arrive later through the success
            // listener, not during this call.
            if (scanMode == 1) {
                // A scanner client is fetched on every frame while scan mode is 1.
                BarcodeScanner detector = BarcodeScanning.getClient();

                Camera.Parameters parameters = camera.getParameters();
                // Dimensions and format are read from the camera's current parameters, which
                // configureCamera set to the chosen preview size and YV12. The rotation is fixed
                // at 0.
                InputImage img = InputImage.fromByteArray(data, parameters.getPreviewSize().width, parameters.getPreviewSize().height, 0, parameters.getPreviewFormat());

                detector.process(img)
                        .addOnSuccessListener(barcodes -> reportBarcodes(barcodes));
            }

            if (getCamera() != null) {
                // Every frame is forwarded as type 0 with its raw bytes, whatever the scan mode.
                // The size comes from the static previewSize.
                mesActivity.bridge.sendCameraFrame2(0, getPreviewSize().width, getPreviewSize().height, data ,null, 0);
            }
        }
    }

    /**
     * Non-static, so handlePictureData creates it through a controller instance. The decoding runs
     * off the thread that delivered the picture.
     */
    private final class BitmapDecodeTask extends AsyncTask<byte[], Void, Void> {

        @Override
        protected Void doInBackground(byte[] ... data) {

            Bitmap bmp = BitmapFactory.decodeByteArray(data[0], 0, data[0].length, null);

            // Pictures go out as type 1 with a Bitmap instead of bytes, labelled with the chosen
            // picture size.
            mesActivity.bridge.sendCameraFrame2(1, getPictureSize().width, getPictureSize().height, null, bmp, 0);

            // The bitmap is recycled as soon as sendCameraFrame2 returns, so the bridge cannot use
            // it after that call.
            bmp.recycle();
            return null;
        }


    }

    /**
     * Opening happens here, and the result replaces the shared static camera reference for every
     * controller.
     */
    public CameraController(int _facing, int _targetWidth, int _targetHeight, int _targetFps, int _scanMode) {

        facing = _facing;
        targetWidth = _targetWidth;
        targetHeight = _targetHeight;
        targetFps = _targetFps;
        scanMode = _scanMode;

        configureCamera();

    }

    public final synchronized void release() {

        if (getCamera() != null) {

            getCamera().stopPreview();
            // Clearing the callback before the camera is released keeps later frames from reaching
            // PreviewFrameCallback.
            getCamera().setPreviewCallback(null);

            try{

                // this replaces surfaceTexture.release();
                Class surfTexClass = Class.forName(surfaceTextureClass);
                Method releaseMethod = surfTexClass.getMethod("release");
                releaseMethod.invoke(surfaceTexture);

                Log.i("MES", "mesAndroidCamera: surfaceTexture released");

            }
            catch (Exception e) {
                e.printStackTrace();
                Log.i("MES", "mesAndroidCamera: failed to release surfaceTexture");
            }

            getCamera().release(); // Important: Call release() to release the camera for use by other applications. Applications should release the camera immediately during onPause() and re-open() it during onResume()).
            // After this, every method's null check treats the camera as closed until
            // configureCamera runs again.
            setCamera(null);

        }

    }

    public final void setFlashMode(int mode) {

        if (getCamera() == null) { return; }

        // 0 - off
        // 1 - on
        // 2 - auto

        Camera.Parameters parameters = getCamera().getParameters();

        switch(mode){
            case(0):
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                break;

            case(1):
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                break;

            case(2):
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                break;

            // Any other mode leaves the flash mode as it was, but the parameters are still written
            // back.
            default:
                break;
        }

        getCamera().setParameters(parameters);

    }

    /**
     * Runs once when the one-shot autofocus from focusAt completes, whether or not it succeeded.
     * It switches back to continuous-picture focus and writes the parameters only if that mode is
     * not already set.
     */
    private static final void onFocusFinished(float x, float y, boolean success, Camera camera2) {

        Log.i("MES", "Finished focusing point: " + x + "-" + y);

        camera2.cancelAutoFocus();

        Camera.Parameters par = camera2.getParameters();

        if (!par.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            par.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera2.setParameters(par);
        }

    }

    /**
     * Maps preview-pixel coordinates to the camera's -1000..1000 area space and returns a 200-unit
     * square. With a 1000-pixel-wide preview, x=500 maps to 0 and clamps to -200, giving left -200
     * and right 0. x=1000 maps to 1000 and clamps to 800, giving 800..1000.
     */
    private final Rect computeFocusArea(float x, float y) {

        int metricsWidth = previewSize.width;
        int metricsHeight = previewSize.height;

        int areaSize = 200;
        Rect targetFocusRect = new Rect();

        int clampedX = clampFocusValue((int)((x / metricsWidth) * 2000 - 1000), areaSize);
        int clampedY = clampFocusValue((int)((y / metricsHeight) * 2000 - 1000), areaSize);

        targetFocusRect.left = clampedX;
        targetFocusRect.right = clampedX + areaSize;
        targetFocusRect.top = clampedY;
        targetFocusRect.bottom = clampedY + areaSize;

        return targetFocusRect;

    }

    private final int clampFocusValue(int coordinate, int focusAreaSize) {
        // The return value is the square's left or top edge. If the square would pass ±1000, it is
        // pinned to 1000-size or size-1000; otherwise the mapped value is shifted down by the
        // size.
        return Math.abs(coordinate) + focusAreaSize > 1000 ? (coordinate > 0?1000 - focusAreaSize:focusAreaSize - 1000) : coordinate - focusAreaSize;
    }

    /**
     * x and y are in preview pixels. Focus becomes a one-shot AUTO cycle, and onFocusFinished
     * restores continuous focus afterwards.
     */
    public final void focusAt(final float x, final float y) {

        if (getCamera() == null) { return; }

        Camera.Parameters parameters = getCamera().getParameters();
        getCamera().cancelAutoFocus();

        Log.i("MES", "Focusing point: " + x + "-" + y);

        // Set the autofocus mode to auto: compared to continuous-picture, this needs to be manually triggered each time we want to focus
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // only set a focus area if the device supports focus areas
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusList = new ArrayList<>();
            // A single area with weight 800, on the API's 1..1000 weight scale.
            focusList.add(new Camera.Area(computeFocusArea(x, y), 800));

            parameters.setFocusAreas(focusList);
        }

        getCamera().cancelAutoFocus();
        getCamera().setParameters(parameters);

        // The callback fires once, when this focus cycle ends.
        getCamera().autoFocus((boolean success, Camera camera2) -> {
              onFocusFinished(x, y, success, camera2);
        });

    }

    public final boolean isExposureLockSupported() {
        return getCamera() == null? false:getCamera().getParameters().isAutoExposureLockSupported();
    }

    public final void setAutoExposureLock(boolean value) {
        if (getCamera() == null) { return; }
        Camera.Parameters parameters = getCamera().getParameters();
        parameters.setAutoExposureLock(value);
        getCamera().setParameters(parameters);
    }

    /**
     * Converts the sensor orientation into a code, after mirroring it for front cameras. A back
     * camera at 90 degrees gives (90+360)%360 = 90, which returns 0. A front camera at 270 gives
     * 360-270 = 90, which also returns 0. Results of 180 and 270 return 2 and 3, and anything
     * else, such as 0, is returned as is.
     */
    public final int getDisplayOrientation() {

        if (getCamera() == null) { return 0; }

        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(getCameraId(), info);

        int rotation = info.facing;
        int displayOrientation = 0;
        int result;

        if (rotation == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation % 360));
        } else {
            result = (info.orientation + 360);
        }

        result = result % 360;

        switch(result) {
            case 90:
                displayOrientation = 0;
                break;
            case 180:
                displayOrientation = 2;
                break;
            case 270:
                displayOrientation = 3;
                break;
            default:
                displayOrientation = result;
                break;
        }

        return displayOrientation;
    }

    public final boolean isFlashSupported() {

        // Returns true only when FLASH_MODE_ON is listed. A null list, which the API returns for a
        // camera without flash, gives false.
        if (getCamera() == null) { return false; }

        List<String> modes = getCamera().getParameters().getSupportedFlashModes();

        if (modes == null)
        {
            return false;
        }
        else
        {
            boolean found = false;

            for(String str:modes)
            {
                if (Camera.Parameters.FLASH_MODE_ON.equals(str))
                {
                    found = true;
                    break;
                }
            }

            return found;
        }

    }

    /**
     * Starts from the camera's current range and keeps whichever supported range has its maximum
     * (index 1) closest to targetFps. Because the comparison is strict, ties keep the earlier
     * range. With a target of 30 and maximums of 15, 24 and 30, the range with 30 wins.
     */
    private final int[] chooseFpsRange() {

        ListIterator<int[]> fpsIterator = getCamera().getParameters().getSupportedPreviewFpsRange().listIterator();
        int[] arrayTarget = new int[2];

        getCamera().getParameters().getPreviewFpsRange(arrayTarget);
        int distance = Math.abs(targetFps - arrayTarget[1]);

        while (fpsIterator.hasNext()) {
            int[] curr = fpsIterator.next();
            int distance2 = Math.abs(targetFps - curr[1]);

            if (distance2 < distance) {
                arrayTarget = curr;
                distance = distance2;
            }
        }

        return arrayTarget;
    }

    /**
     * Picks the supported size nearest to the target by Euclidean distance. The distance starts at
     * MAX_VALUE, so the first listed size always replaces the current one. For a 1280x720 target,
     * 1920x1080 scores about 734 and 1280x960 scores 240, so 1280x960 is chosen.
     */
    private final Camera.Size choosePreviewSize() {

        ListIterator<Camera.Size> sizesIterator = getCamera().getParameters().getSupportedPreviewSizes().listIterator();
        Camera.Size arrayTarget = getCamera().getParameters().getPreviewSize();

        double distance = Double.MAX_VALUE;

        while (sizesIterator.hasNext()) {
            Camera.Size curr = sizesIterator.next();

            int c_width = curr.width;
            int c_height = curr.height;

            double distance2 = Math.sqrt(Math.pow(c_width - targetWidth, 2) + Math.pow(c_height - targetHeight, 2));

            if (distance2 < distance) {
                arrayTarget = curr;
                distance = distance2;
            }

        }

        return arrayTarget;
    }

    /**
     * Picks the supported size with the largest area and ignores the target dimensions. Ties keep
     * the first listed.
     */
    private final Camera.Size choosePictureSize() {

        int area = 0;
        ListIterator<Camera.Size> sizesIterator = getCamera().getParameters().getSupportedPictureSizes().listIterator();
        Camera.Size arrayTarget = getCamera().getParameters().getPictureSize();

        while (sizesIterator.hasNext()) {
            Camera.Size curr = sizesIterator.next();
            int areaNext = curr.width * curr.height;

            if (area < areaNext) {
                arrayTarget = curr;
                area = areaNext;
            }
        }

        return arrayTarget;
    }

    private static final void handlePictureData(CameraController controller, byte[] data, Camera camera2) {
        // The preview stops after takePicture, so it is restarted before the JPEG is decoded.
        getCamera().startPreview();

        controller.new BitmapDecodeTask().execute(data);
    }

    public final void startPreview() {
        if (getCamera() != null) {
            getCamera().startPreview();
        }
    }

    public final void stopPreview() {
        if (getCamera() != null) {
            getCamera().stopPreview();
        }
    }

    public final void takePicture() {
        if (getCamera() != null) {
            // Only the JPEG callback is passed. The shutter and raw callbacks are null.
            getCamera().takePicture(null, null, pictureCallback);
        }
    }

    /**
     * The order is: open, build the picture callback, set all parameters in one setParameters
     * call, then attach the texture and frame callback before starting the preview.
     */
    public final void configureCamera() {

        // initialize globals
        cameraInfo = new Camera.CameraInfo();

        // locate and configure proper camera
        setCamera(factory.open(facing == backCameraType));

        // The lambda captures this instance so handlePictureData can create a BitmapDecodeTask
        // bound to it.
        pictureCallback = (data, camera2) -> {
            handlePictureData(this, data, camera2);
        };

        // setup frame preview
        if (getCamera() != null) {
            Camera.Parameters parameters = getCamera().getParameters();

            // use request width/height
            previewSize = choosePreviewSize();
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPreviewFormat(ImageFormat.YV12); // data is returned in byte[] format in this format {delicious}.

            pictureSize = choosePictureSize();
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            parameters.setPictureFormat(ImageFormat.JPEG); // data is returned in byte[] format in this format {delicious}.

            int[] fpsRange  = chooseFpsRange();
            // Both ends of the chosen supported range are applied as they are.
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);

            // enable continuous autofocus, if it's supported
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            // optimize options if the scan mode is barcode scanning
            if (scanMode == 1) {
                // getSupportedSceneModes returns null when the camera has no scene modes, so it is
                // checked before calling contains.
                if (parameters.getSupportedSceneModes() != null) {
                    if (parameters.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_BARCODE)) {

                        Log.i("MES", "Optimizing camera for barcodes");

                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);

                    }
                }
            }

            getCamera().setParameters(parameters);

            // Callback frames need a dummy texture to render to.
            try {

                // this replaces -> surfaceTexture = new SurfaceTexture(10);
                Class surfTexClass =  Class.forName(surfaceTextureClass);
                // Looks up the SurfaceTexture(int) constructor and builds it with the value 10.
                Constructor constructor = surfTexClass.getConstructor(new Class[]{Integer.TYPE});
                surfaceTexture = constructor.newInstance(10);

                // this replaces getCamera().setPreviewTexture(surfaceTexture)
                Method setTextureMethod = getCamera().getClass().getMethod("setPreviewTexture", surfTexClass);
                setTextureMethod.invoke(getCamera(), surfaceTexture);

                // now onPreviewFrame callback gets called
                previewCallback = new PreviewFrameCallback(scanMode);
                getCamera().setPreviewCallback(previewCallback);

                // The preview starts only after the texture and callback are attached, so frames
                // have somewhere to go.
                getCamera().startPreview();

            }
            catch (Exception e) {
                e.printStackTrace();
                // On failure the camera stays open and configured, but no preview runs and no
                // frames are delivered.
                Log.i("MES", "mesAndroidCamera: failed to obtain surfaceTexture");
            }

        }
    }

}
