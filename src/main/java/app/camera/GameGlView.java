/*
 * Hosts an OpenGL ES surface whose drawing, resizing and touch input are handed to a native layer
 * through mesNativeAdapter and mesActivity.bridge. The constructor runs configureSurface, which
 * installs a context factory that tries ES 3.0 and then 2.0, a config chooser asking for 8-bit
 * RGBA with the given depth and stencil, and a renderer, and then switches to on-demand drawing.
 * The renderer passes each frame to onNativeRender and, on size changes, updates a
 * keyboard-visibility flag kept in static state shared through GlUtil before resizing the bridge.
 * Touch events are bracketed by startAssociation and endAssociation, with one dispatch per
 * pointer.
 */
package app.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Objects;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.lorvetro.mesActivity;
import org.lorvetro.mesNativeAdapter;

/**
 * Every GestureDetector callback declines or does nothing; touches are handled directly in
 * onTouchEvent.
 */
public final class GameGlView extends GLSurfaceView implements GestureDetector.OnGestureListener {
    /**
     * Installed by configureSurface; GLSurfaceView calls createContext and destroyContext on its
     * render thread.
     */
    private static final class EglContextFactory implements GLSurfaceView.EGLContextFactory {
        private static final int contextClientVersion = EGL14.EGL_CONTEXT_CLIENT_VERSION;

        @Override // GLSurfaceView.EGLContextFactory
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            Log.w(GameGlView.getTAG(), "trying to create OpenGL ES 3.0 context");
            // The shared GlUtil here only logs and drains pending EGL errors.
            GlUtil util = GameGlView.util;
            // Draining errors before the call means the errors logged after it come from
            // eglCreateContext.
            GlUtil.checkEglError(util, "Before eglCreateContext", egl);
            // Standard EGL key/value list: the major version 3.0 is truncated to 3, and EGL_NONE
            // ends the list.
            int[] attribList = {contextClientVersion, (int) GameGlView.getPreferredGlesVersion(), EGL10.EGL_NONE};
            EGLContext eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
            GlUtil.checkEglError(util, "After eglCreateContext", egl);
            // The fallback reuses the same attribute list with only the version slot changed, so
            // 2.0 is sent as 2. If this second attempt also fails, its result is returned as is.
            if (eglContext == null || eglContext.equals(EGL10.EGL_NO_CONTEXT)) {
                Log.w(GameGlView.getTAG(), "creating OpenGL ES 2.0 context");
                GlUtil.checkEglError(util, "Before eglCreateContext", egl);
                attribList[1] = (int) GameGlView.getFallbackGlesVersion();
                eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
                GlUtil.checkEglError(util, "After eglCreateContext", egl);
                // Records the fallback in glesVersion, which the constructor set to 3.0.
                GameGlView.setGlesVersion(GameGlView.getFallbackGlesVersion());
            }
            return eglContext;
        }

        @Override // GLSurfaceView.EGLContextFactory
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Chooses in two stages: eglChooseConfig filters by the loose CONFIG_SPEC minimums, then
     * findMatchingConfig requires exact colour sizes and large enough depth and stencil.
     */
    private static final class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
        private static final int CHANNEL_SIZE = 4;
        /**
         * Asks for at least 4 bits per RGB channel and ES2 renderability, leaving alpha, depth and
         * stencil free, so EGL may return many configs that findMatchingConfig then narrows.
         */
        private static final int[] CONFIG_SPEC = {EGL10.EGL_RED_SIZE, CHANNEL_SIZE, EGL10.EGL_GREEN_SIZE, CHANNEL_SIZE, EGL10.EGL_BLUE_SIZE, CHANNEL_SIZE, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
        private int alphaSize;
        private int blueSize;
        private int depthSize;
        private int greenSize;
        private int redSize;
        /**
         * One-element out array reused by every getConfigAttrib call, so each query overwrites the
         * last value.
         */
        private final int[] scratch;
        private int stencilSize;

        public EglConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
            this.redSize = red;
            this.greenSize = green;
            this.blueSize = blue;
            this.alphaSize = alpha;
            this.depthSize = depth;
            this.stencilSize = stencil;
            this.scratch = new int[1];
        }

        /**
         * Returns defaultValue instead of throwing when the query fails.
         */
        private final int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
            return egl.eglGetConfigAttrib(display, config, attribute, this.scratch) ? this.scratch[0] : defaultValue;
        }

        /**
         * Walks the two parallel arrays by index, so attributes and attributeNames must stay the
         * same length and order; each holds 33 entries.
         */
        private final void logConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
            int[] attributes = {EGL10.EGL_BUFFER_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_RED_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_CONFIG_ID, EGL10.EGL_LEVEL, EGL10.EGL_MAX_PBUFFER_HEIGHT, EGL10.EGL_MAX_PBUFFER_PIXELS, EGL10.EGL_MAX_PBUFFER_WIDTH, EGL10.EGL_NATIVE_RENDERABLE, EGL10.EGL_NATIVE_VISUAL_ID, EGL10.EGL_NATIVE_VISUAL_TYPE, 12336, EGL10.EGL_SAMPLES, EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_TRANSPARENT_RED_VALUE, EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE, EGL14.EGL_BIND_TO_TEXTURE_RGB, EGL14.EGL_BIND_TO_TEXTURE_RGBA, EGL14.EGL_MIN_SWAP_INTERVAL, EGL14.EGL_MAX_SWAP_INTERVAL, EGL10.EGL_LUMINANCE_SIZE, EGL10.EGL_ALPHA_MASK_SIZE, EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_CONFORMANT};
            String[] attributeNames = {"EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE", "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT"};
            int[] value = new int[1];
            int i = 0;
            while (true) {
                int attribute = attributes[i];
                String name = attributeNames[i];
                // A failed query leaves an error queued; draining it stops a later error check
                // from reporting it.
                if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
                    String tag = GameGlView.getTAG();
                    String format = String.format("  %s: %d\n", name, value[0]);
                    Log.w(tag, format);
                } else {
                    // drain pending EGL errors
                    while (egl.eglGetError() != EGL10.EGL_SUCCESS) {
                    }
                }
                // 32 is the last index of both arrays; adding attributes means changing this
                // bound.
                if (i != 32) {
                    i++;
                } else {
                    return;
                }
            }
        }

        /**
         * Logs the count, then each config numbered from 0; an empty array logs only the count.
         */
        private final void logConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            int length = configs.length;
            String tag = GameGlView.getTAG();
            String format = String.format("%d configurations", length);
            Log.w(tag, format);
            if (length <= 0) {
                return;
            }
            int i = 0;
            while (true) {
                int i2 = i + 1;
                String configTag = GameGlView.getTAG();
                String configFormat = String.format("Configuration %d:\n", i);
                Log.w(configTag, configFormat);
                logConfig(egl, display, configs[i]);
                if (i2 >= length) {
                    return;
                }
                i = i2;
            }
        }

        /**
         * Returns the first config, in EGL's order, whose depth and stencil are at least those
         * requested and whose RGBA sizes match exactly; otherwise null. For 8,8,8,8,16,0, a config
         * of R5 G6 B5 A0 with depth 24 passes the depth test but is skipped on colour, while
         * RGBA8888 with depth 16 and stencil 8 is taken since 8 ≥ 0.
         */
        public final EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configurations) {
            for (EGLConfig config : configurations) {
                // A failed query reads as 0, which still passes when 0 is requested.
                int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                if (d >= this.depthSize && s >= this.stencilSize) {
                    int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                    if (r == this.redSize && g == this.greenSize && b == this.blueSize && a == this.alphaSize) {
                        return config;
                    }
                }
            }
            return null;
        }

        @Override // GLSurfaceView.EGLConfigChooser
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] num_config = new int[1];
            egl.eglChooseConfig(display, CONFIG_SPEC, null, 0, num_config);
            int numConfigs = num_config[0];
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, CONFIG_SPEC, configs, numConfigs, num_config);
            // DEBUG is set to false in the static initializer, so the config dump is skipped as
            // written.
            if (GameGlView.isDebug()) {
                logConfigs(egl, display, configs);
            }
            return findMatchingConfig(egl, display, configs);
        }
    }

    /**
     * GLSurfaceView calls these methods on its render thread.
     */
    private static final class GlRenderer implements GLSurfaceView.Renderer {
        public GlRenderer() {
        }

        @Override // GLSurfaceView.Renderer
        public void onDrawFrame(GL10 gl) {
            // All drawing happens natively; under RENDERMODE_WHEN_DIRTY this runs only after
            // requestRender or a surface change.
            mesNativeAdapter.Companion.onNativeRender();
        }

        @Override // GLSurfaceView.Renderer
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mesActivity.Bridge bridge = mesActivity.bridge;
            mesActivity activity = Objects.requireNonNull(bridge.getActivity());
            mesNativeAdapter adapter = Objects.requireNonNull(mesNativeAdapter.Companion.getInstance());
            if (!activity.isTablet()) {
                GlUtil glUtil = GameGlView.util;
                // a height change of at least 20% is taken as the soft keyboard closing or opening
                if (glUtil.isKeyboardShown() && Math.abs(activity.getViewHeight() - height) >= activity.getViewHeight() * 0.2) {
                    glUtil.setKeyboardShown(false);
                    adapter.onCloseKeyboardNativeCallback();
                }
                // Opening needs the view to shrink, a signed difference, while closing above uses
                // the absolute change. With viewHeight 1000 and the editor shown, a new height of
                // 750 shrinks by 250 ≥ 200, so the flag turns true; returning to 1000 differs by
                // 250 ≥ 150 (20% of the stored 750), so it turns false and the native close
                // callback runs.
                if (activity.isEditorShown() && !glUtil.isKeyboardShown() && activity.getViewHeight() - height >= activity.getViewHeight() * 0.2) {
                    glUtil.setKeyboardShown(true);
                }
                // Stores the new height as the baseline, so each threshold is relative to the
                // previous surface height.
                activity.setViewHeight(height);
            }
            // Runs on every device, tablets included.
            bridge.resizeView(width, height);
        }

        @Override // GLSurfaceView.Renderer
        public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
            // With GL_LEQUAL, fragments at equal depth still pass.
            // Depth writes are left on.
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glDepthFunc(GL10.GL_LEQUAL);
            gl.glDepthMask(true);
        }
    }

    /**
     * Stateless helper; its keyboard accessors read and write GameGlView's static keyboardShown,
     * so every holder of util sees the same flag.
     */
    public static final class GlUtil {
        private GlUtil() {
        }

        /**
         * The marker argument is ignored; the static initializer passes null.
         */
        public /* synthetic */ GlUtil(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public static final void checkEglError(GlUtil glUtil, String str, EGL10 egl10) {
            glUtil.logEglErrors(str, egl10);
        }

        /**
         * Loops until eglGetError reports EGL_SUCCESS, logging each queued error in hex, so the
         * error queue is left empty.
         */
        private final void logEglErrors(String str, EGL10 egl) {
            while (true) {
                int eglGetError = egl.eglGetError();
                if (eglGetError == EGL10.EGL_SUCCESS) {
                    return;
                }
                String tag = GameGlView.getTAG();
                String format = String.format("%s: EGL error: 0x%x", str, eglGetError);
                Log.e(tag, format);
            }
        }

        public final boolean isKeyboardShown() {
            return GameGlView.isKeyboardShown();
        }

        public final void setKeyboardShown(boolean z) {
            GameGlView.setKeyboardShown(z);
        }
    }

    /**
     * These statics are shared by every GameGlView instance.
     */
    private static final boolean DEBUG;
    private static final double FALLBACK_GLES_VERSION;
    private static final String TAG;
    public static final GlUtil util;
    /**
     * Each new view resets it to 3.0, and the context factory lowers it to 2.0 on fallback.
     */
    private static double glesVersion;
    private static boolean keyboardShown;

    public static final boolean isDebug() {
        return DEBUG;
    }

    public static final double getFallbackGlesVersion() {
        return FALLBACK_GLES_VERSION;
    }

    public static final String getTAG() {
        return TAG;
    }

    public static final double getPreferredGlesVersion() {
        return PREFERRED_GLES_VERSION;
    }

    public static final boolean isKeyboardShown() {
        return keyboardShown;
    }

    public static final void setGlesVersion(double d) {
        glesVersion = d;
    }

    public static final void setKeyboardShown(boolean z) {
        keyboardShown = z;
    }

    /**
     * Being a compile-time constant, it already holds 3.0 when the static block and the getters
     * read it, even though it is declared below them.
     */
    private static final double PREFERRED_GLES_VERSION = 3.0d;

    static {
        DEBUG = false;
        util = new GlUtil(null);
        FALLBACK_GLES_VERSION = 2.0d;
        TAG = "MES-GLESView";
    }

    /**
     * Sets up an opaque surface with a 16-bit depth buffer and no stencil.
     */
    public GameGlView(Context context) {
        super(context);
        configureSurface(false, 16, 0);
        glesVersion = PREFERRED_GLES_VERSION;
    }

    /**
     * Order matters: GLSurfaceView throws if the context factory or config chooser is set after
     * setRenderer, and setRenderMode needs the render thread that setRenderer creates.
     */
    private final void configureSurface(boolean translucent, int depth, int stencil) {
        if (translucent) {
            // Applied only when a translucent surface is requested.
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setEGLContextFactory(new EglContextFactory());
        setEGLConfigChooser(new EglConfigChooser(8, 8, 8, 8, depth, stencil));
        setRenderer(new GlRenderer());
        // Frames are drawn only on requestRender or surface changes.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // Asks GLSurfaceView to keep the context across pause, so GL resources can survive onPause
        // and onResume.
        setPreserveEGLContextOnPause(true);
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mesActivity.Bridge bridge = mesActivity.bridge;
        bridge.startAssociation();
        // The mask strips the pointer index from multi-touch actions.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int pc = event.getPointerCount();
        if (0 < pc) {
            int n = 0;
            do {
                int i = n + 1;
                // Sends the pointer id, which stays stable across events, while n is only the
                // pointer's index within this event.
                int pi = event.getPointerId(n);
                // every action except ACTION_UP and ACTION_POINTER_UP forwards the pointer
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) {
                    bridge.dispatchTouch(pi, event.getX(n), event.getY(n), 1);
                }
                n = i;
            } while (n < pc);
        }
        bridge.endAssociation();
        return true;
    }
}
