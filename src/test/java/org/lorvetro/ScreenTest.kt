/*
 * Drives the game activity under Robolectric through its native adapter and GL view, then checks
 * what reaches the engine, the window flags and the text editor overlay. What reaches the engine
 * is read from the strings engine() has recorded, usually the last one. The GL side is tested by
 * pulling the renderer and config chooser out of GLSurfaceView by reflection. They are then fed
 * the recording GL10 proxy and the FakeEgl fake. Most UI work is posted to the main looper, so
 * tests call idle() after an adapter call before reading views or flags.
 */
package org.lorvetro

import android.graphics.Paint
import android.graphics.Typeface.SANS_SERIF
import android.hardware.*
import android.opengl.GLSurfaceView
import android.text.InputType.*
import android.view.*
import android.view.MotionEvent.*
import android.view.View.*
import android.view.WindowManager.LayoutParams.*
import android.widget.EditText
import app.camera.GameGlView
import app.camera.GameGlView.isKeyboardShown
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import javax.microedition.khronos.egl.*
import javax.microedition.khronos.opengles.GL10

// A Proxy would initialize EGL10, which needs EGLImpl's native code; the null delegate is never called.
private class FakeEgl(val offers: List<IntArray>) : EGL10 by java.util.Optional.empty<EGL10>().orElse(null) {
    /**
     * Each anonymous EGLConfig is a distinct object, so indexOf in eglGetConfigAttrib finds the
     * offers row that made it.
     */
    val configs = offers.map { object : EGLConfig() {} }
    /**
     * A position here is the column read from each offers row, so every row reads red, green,
     * blue, alpha, depth, stencil.
     */
    val sizes = listOf(12324, 12323, 12322, 12321, 12325, 12326) // red, green, blue, alpha, depth, stencil
    /**
     * Every config is offered whatever attributes are asked for; with a null array only the count
     * is reported, so a count-then-fetch caller sees the same configs on both passes.
     */
    override fun eglChooseConfig(d: EGLDisplay, a: IntArray, c: Array<EGLConfig?>?, n: Int, num: IntArray): Boolean { num[0] = configs.size; c?.let { configs.toTypedArray().copyInto(it) }; return true }
    /**
     * An attribute not in sizes gives index -1 and the array read throws, so only the six listed
     * attributes may be queried.
     */
    override fun eglGetConfigAttrib(d: EGLDisplay, c: EGLConfig, a: Int, v: IntArray): Boolean { v[0] = offers[configs.indexOf(c)][sizes.indexOf(a)]; return true }
}

class ScreenTest : AppTest() {
    private val calls = mutableListOf<String>()
    /**
     * Launched on first use; JUnit builds a new test instance per test, so each test gets its own
     * activity and an empty calls list.
     */
    private val a by lazy { launch().get() }
    private val n get() = a.nativeAdapter
    private val editor get() = a.findViewById<EditText>(R.id.editor)!!
    /**
     * Records every GL10 call as its name plus argument list, such as glDepthMask[true], and
     * answers each with null.
     */
    private val gl = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, m, p -> calls += "${m.name}${p.toList()}"; null } as GL10

    private fun glView() = a.findViewById<ViewGroup>(R.id.root)!!.getChildAt(0)

    private val renderer get() = glField<GLSurfaceView.Renderer>("mRenderer")
    /**
     * Reads a private GLSurfaceView field; looking it up on GLSurfaceView itself works even when
     * the view is a subclass.
     */
    private fun <T> glField(name: String) = GLSurfaceView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(glView()) as T

    @Test
    fun rendererDrawsSetsDepthAndChoosesTheConfig() {
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        // These three calls must be the only GL calls on surface creation, and in this order.
        assertEquals(listOf("glEnable[2929]", "glDepthFunc[515]", "glDepthMask[true]"), calls)
        renderer.onDrawFrame(gl)
        assertEquals("onNativeRender()", engine().last())
        val chooser = glField<GLSurfaceView.EGLConfigChooser>("mEGLConfigChooser")
        // The four rows offer 15-bit depth, no alpha, 16-bit depth, and 24-bit depth with 8-bit
        // stencil.
        val offers = listOf(intArrayOf(8, 8, 8, 8, 15, 0), intArrayOf(8, 8, 8, 0, 24, 0), intArrayOf(8, 8, 8, 8, 16, 0), intArrayOf(8, 8, 8, 8, 24, 8))
        val egl = FakeEgl(offers)
        val d = object : EGLDisplay() {}
        // The chooser must take the third row ahead of the fourth, although both have 8-bit RGBA.
        assertSame(egl.configs[2], chooser.chooseConfig(egl, d))
        // With only the 15-bit-depth and alphaless rows offered, nothing qualifies and null comes
        // back.
        assertNull(chooser.chooseConfig(FakeEgl(offers.take(2)), d))
    }

    @Test
    fun resizeReachesTheEngineAndTracksTheKeyboardOnPhones() {
        // The keyboard flag is static, so it is reset so that earlier tests cannot leak into this
        // one.
        GameGlView.setKeyboardShown(false)
        fun resize(vararg heights: Int) = heights.forEach { renderer.onSurfaceChanged(gl, 1080, it) }
        fun openEditor() { n.onOpenKeyboardNativeCallback(0, "a", "", "", false); idle() }
        resize(1920)
        assertEquals("resizeView(1080, 1920)", engine().last())
        // A shrink while no editor is open is not taken as the keyboard.
        resize(1000)
        assertFalse(isKeyboardShown())
        resize(1920)
        openEditor()
        // With the editor open, 1537 stays above four fifths of 1920 (1536), so the drop is not
        // counted.
        resize(1537)
        assertFalse(isKeyboardShown())
        // Back to 1920 first, then exactly 1536, which counts as the keyboard showing.
        resize(1920, 1536)
        assertTrue(isKeyboardShown())
        // Growing back clears the flag, and after idle the editor is closed as well.
        resize(1920)
        assertFalse(isKeyboardShown())
        idle()
        assertFalse(a.isEditorShown())

        // At a smallest width of 600dp the engine still gets each resize, but the tracked height
        // stays 1920 and the flag stays off.
        RuntimeEnvironment.setQualifiers("+sw600dp")
        openEditor()
        resize(1000)
        assertEquals("resizeView(1080, 1000)", engine().last())
        assertEquals(1920, a.viewHeight)
        assertFalse(isKeyboardShown())
    }

    @Test
    fun touchesAreBracketedAndForwardedExceptOnRelease() {
        val v = glView()
        fun touch(action: Int, vararg xs: Float): List<String> {
            val before = engine().size
            // Ids start at 3 and each y is twice its x, so id, x and y in the expected lines come
            // from distinct values.
            val ids = Array(xs.size) { PointerProperties().apply { id = it + 3 } }
            val coords = Array(xs.size) { PointerCoords().apply { x = xs[it]; y = 2 * xs[it] } }
            assertTrue(v.onTouchEvent(obtain(0, 0, action, xs.size, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)))
            return engine().drop(before)
        }
        // A move forwards each pointer, in order, between the start and end calls.
        assertEquals(listOf("startAssociation()", "dispatchTouch(3, 10, 20, 1)", "dispatchTouch(4, 5.5, 11, 1)", "endAssociation()"),
            touch(ACTION_MOVE, 10f, 5.5f))
        val bare = listOf("startAssociation()", "endAssociation()")
        // An up, or a pointer-up at index 1, keeps the bracket but forwards no pointer, not even
        // one staying down.
        assertEquals(bare, touch(ACTION_UP, 10f))
        assertEquals(bare, touch(ACTION_POINTER_UP or (1 shl ACTION_POINTER_INDEX_SHIFT), 10f, 5.5f))
    }

    @Test
    fun editorShowsTheTextAndSendsWhatIsTyped() {
        // Layout 3, with the selected text cd between ab and ef, plus the multi-line flag.
        n.onOpenKeyboardNativeCallback(3, "ab", "cd", "ef", true)
        idle()
        assertTrue(a.isEditorShown())
        assertEquals("abcdef", editor.text.toString())
        assertEquals(2 to 4, editor.selectionStart to editor.selectionEnd)
        assertEquals(TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_EMAIL_ADDRESS or TYPE_TEXT_FLAG_MULTI_LINE, editor.inputType)
        // Filling the editor on open sends nothing; only later edits reach the engine, each as the
        // full text.
        assertTrue(engine().none { "Editor" in it })
        editor.text.replace(2, 4, "X")
        assertEquals("sendEditorText(abXef)", engine().last())
        n.onCloseKeyboardNativeCallback()
        idle()
        assertFalse(a.isEditorShown())
        // Once the editor is closed, edits no longer reach the engine.
        editor.append("!")
        assertEquals("sendEditorText(abXef)", engine().last())
        // Remaining layout codes and the input types they must give; code 3 is checked above.
        for ((layout, type) in listOf(0 to TYPE_CLASS_TEXT, 1 to TYPE_CLASS_NUMBER, 2 to TYPE_CLASS_PHONE, 4 to (TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_URI))) {
            n.onOpenKeyboardNativeCallback(layout, "", "", "", false)
            idle()
            assertEquals(type, editor.inputType)
        }
        n.hideTextField()
        idle()
        assertFalse(a.isEditorShown())
    }

    @Test
    fun editorIsStyledPlacedClippedAndMeasured() {
        n.onOpenKeyboardNativeCallback(0, "a", "", "", false)
        n.setFont(11, 15)
        n.setTextFieldMargins(1, 2, 3, 4)
        n.setTextFieldOverlayClip(5, 6, 7, 8)
        idle()
        // The editor takes the text size of the glyph for the same 11 by 15 cell.
        assertEquals(n.findGlyph(11, 15)!!.textSize, editor.textSize, 0f)
        assertSame(SANS_SERIF, editor.typeface)
        for ((v, m) in listOf(editor to 1, editor.parent as View to 5))
            // setTextFieldMargins values go to the editor as left, top, right, bottom; the clip
            // values 5 to 8 go to its parent.
            with(v.layoutParams as ViewGroup.MarginLayoutParams) { assertEquals((m..m + 3).toList(), listOf(leftMargin, topMargin, rightMargin, bottomMargin)) }
        assertTrue(editor.height > 0)
        assertEquals(editor.height, n.getTextFieldHeight())
        // With no activity on the bridge, the height falls back to 0.
        mesActivity.bridge.activity = null
        assertEquals(0, n.getTextFieldHeight())
    }

    @Test
    fun glyphsFitTheCellAndAreDrawnIntoABitmap() {
        val glyph = n.findGlyph(11, 15)!!
        assertSame(glyph, n.findGlyph(11, 15))
        assertEquals(0f, n.measureGlyphError(11, 15, SANS_SERIF, glyph.textSize), 0f)
        // The chosen size measures no error, while a size 0.0625 smaller does, so it sits at that
        // boundary.
        assertTrue(n.measureGlyphError(11, 15, SANS_SERIF, glyph.textSize - 0.0625f) > 0f)
        // The baseline is the ascent at that text size, rounded up to a whole pixel.
        assertEquals(kotlin.math.ceil(-Paint().apply { textSize = glyph.textSize }.fontMetrics.ascent), n.getGlyphBase(11, 15), 0f)
        val bitmap = n.getGlyphBitmap(11, 15, 'A'.code)!!
        val lit = (0 until bitmap.height).filter { y -> (0 until bitmap.width).any { bitmap.getPixel(it, y) ushr 24 > 0 } }
        // An A must light at least 14 rows and reach the bottom row of the bitmap.
        assertTrue(lit.size >= 14 && lit.last() == bitmap.height - 1)
        assertNull(n.getGlyphBitmap(11, 15, -1))
    }

    @Test
    fun systemBarsFollowTheEngine() {
        fun ui(call: mesNativeAdapter.() -> Unit): Int { n.call(); idle(); return a.window.decorView.systemUiVisibility }
        val hidden = SYSTEM_UI_FLAG_HIDE_NAVIGATION or SYSTEM_UI_FLAG_FULLSCREEN
        // True adds sticky immersive mode to hiding both bars; false hides them without it.
        assertEquals(hidden or SYSTEM_UI_FLAG_IMMERSIVE_STICKY, ui { onHideSystemBars(true) })
        assertEquals(hidden, ui { onHideSystemBars(false) })
        assertEquals(SYSTEM_UI_FLAG_VISIBLE, ui { onShowSystemBars() })
    }

    @Test
    fun idleTimerKeepsTheScreenOn() {
        fun keepOn(enabled: Int): Int { n.onSetIdleTimer(enabled); idle(); return a.window.attributes.flags and FLAG_KEEP_SCREEN_ON }
        assertEquals(FLAG_KEEP_SCREEN_ON, keepOn(1))
        assertEquals(0, keepOn(0))
    }

    @Test
    fun secureModeIsSetOnTheUiThread() {
        val w = a.window
        fun secure(on: Boolean): List<Int> {
            // Runs on another thread; the flag read before idle still holds the old value, so the
            // change is posted to the main looper, not made on the calling thread.
            Thread { n.onSetSecureMode(on) }.apply { start(); join(5000) }
            val before = w.attributes.flags and FLAG_SECURE
            idle()
            return listOf(before, w.attributes.flags and FLAG_SECURE)
        }
        assertEquals(listOf(0, FLAG_SECURE), secure(true))
        assertEquals(listOf(FLAG_SECURE, 0), secure(false))
    }

    @Test
    fun rotationReadingsReachTheEngineWhileEnabled() {
        val manager = shadowOf(a.getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        manager.addSensor(sensor)
        val event = SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, 0f, 0.6f, 0.8f)).build()
        n.onEnableRotationMatrix(1)
        idle()
        assertTrue(manager.hasListener(a, sensor))
        manager.sendSensorEventToListeners(event)
        // Each reading is passed on as a 16-float matrix.
        assertEquals("sendRotationMatrix(float[16])", engine().last())
        n.onEnableRotationMatrix(0)
        idle()
        // Disabling leaves the activity with no sensor listener at all.
        assertFalse(manager.hasListener(a))
    }
}
