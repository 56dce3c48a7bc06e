/*
 * Robolectric unit tests for library pieces: the barcode adapters over ZXing results and ML Kit
 * field holders, the barcode registrar, CodedException's argument checks, the per-thread random
 * source, and startCoroutineUndispatched. Each test builds its inputs directly and compares what
 * the objects expose. Completion is a minimal Continuation that records the result it is resumed
 * with, so the coroutine test can tell whether the block finished, failed or is still suspended.
 */
package app

import android.graphics.Point
import android.graphics.Rect
import app.barcode.BarcodeFieldsAdapter
import app.barcode.BarcodeRegistrar
import app.barcode.BarcodeResultAdapter
import app.coroutines.startCoroutineUndispatched
import app.error.CodedException
import app.random.RandomSource
import app.random.SecureRandomProvider
import com.google.firebase.components.ComponentContainer
import com.google.mlkit.vision.barcode.internal.BarcodeFields
import com.google.mlkit.vision.barcode.internal.BarcodeResult
import com.google.mlkit.vision.barcode.internal.BarcodeScannerImpl
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.ResultPoint
import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.suspendCoroutine

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun barcodeAdaptersExposeTheDecodedBarcode() {
        val points = arrayOf(ResultPoint(10f, 20f), ResultPoint(50f, 18f), ResultPoint(48f, 60f))
        val result = BarcodeResultAdapter(BarcodeResult(Result("https://x.org", null, points, BarcodeFormat.QR_CODE)))
        assertEquals("https://x.org", result.rawValue)
        assertEquals(256, result.format)
        assertEquals(8, result.valueType)
        // The bounding box spans the smallest and largest x and y of the points: x from 10 to 50
        // and y from 18 to 60 give Rect(10, 18, 50, 60).
        assertEquals(Rect(10, 18, 50, 60), result.boundingBox)
        // Corner points keep their input order, so index 1 is the second ResultPoint.
        assertEquals(Point(50, 18), result.cornerPoints[1])
        // A result with no points gives a null box, not an empty one.
        assertNull(BarcodeResultAdapter(BarcodeResult(Result("x", null, null, BarcodeFormat.QR_CODE))).boundingBox)

        val fields = BarcodeFields()
        fields.rawValue = "raw"; fields.format = 1; fields.valueType = 7
        // Fields without corner points also give a null box.
        assertNull(BarcodeFieldsAdapter(fields).boundingBox)
        fields.cornerPoints = arrayOf(Point(3, 9), Point(-1, 4))
        val adapter = BarcodeFieldsAdapter(fields)
        // Points (3,9) and (-1,4) give left -1, top 4, right 3 and bottom 9; negative coordinates
        // are kept.
        assertEquals(listOf("raw", 1, 7, Rect(-1, 4, 3, 9)), listOf(adapter.rawValue, adapter.format, adapter.valueType, adapter.boundingBox))
        val container = ComponentContainer()
        assertTrue(BarcodeRegistrar.INSTANCE.create(container) is BarcodeScannerImpl)
        // create builds a new scanner on each call, even for the same container.
        assertNotSame(BarcodeRegistrar.INSTANCE.create(container), BarcodeRegistrar.INSTANCE.create(container))
    }

    @Test
    fun codedExceptionKeepsItsCodeAndRefusesAnEmptyMessage() {
        val cause = IllegalStateException()
        val e = CodedException("lost", -3, cause)
        assertEquals(listOf<Any?>("lost", -3, cause), listOf(e.message, e.code, e.cause))
        // Both an empty message and a null one are refused with the same text.
        for (message in listOf("", null)) {
            try {
                CodedException(message, 1)
                // Reached only if the constructor accepted the message.
                fail()
            } catch (refused: IllegalArgumentException) {
                assertEquals("Provided message must not be empty.", refused.message)
            }
        }
    }

    @Test
    fun randomSourcesDrawFromAPerThreadRandom() {
        val source = RandomSource.getInstance() as SecureRandomProvider
        // getInstance hands back one shared provider.
        assertSame(source, RandomSource.getInstance())
        assertSame(source.random, source.random)
        var other: java.util.Random? = null
        thread { other = source.random }.join()
        // The same thread always gets the same Random; another thread gets its own.
        assertNotSame(source.random, other)
        // Seeding this thread's Random makes the provider's next int equal the first int of a new
        // Random(5).
        val seeded = source.random.apply { setSeed(5) }
        val expected = java.util.Random(5)
        assertEquals(expected.nextInt(), source.nextInt())
        assertSame(seeded, source.random)
        // EMPTY's nextInt equals the second value of Random(5), so on this thread it draws from
        // the same seeded Random as the provider.
        assertEquals(expected.nextInt(), RandomSource.EMPTY.nextInt())
    }

    private class Completion<T>(override val context: CoroutineContext) : Continuation<T> {
        var result: kotlin.Result<T>? = null
        /**
         * Stores the outcome instead of acting on it, so result stays null while the block is
         * suspended.
         */
        override fun resumeWith(result: kotlin.Result<T>) { this.result = result }
    }

    @Test
    fun startCoroutineUndispatchedRunsInPlaceWithTheThreadState() {
        val state = ThreadLocal<String>()
        // asContextElement makes state read "inside" while the coroutine runs on this thread.
        val done = Completion<String>(state.asContextElement("inside"))
        val caller = Thread.currentThread()
        val block: suspend Unit.() -> String = { check(Thread.currentThread() == caller); "${state.get()}!" }
        // The block runs right here on the calling thread; check fails on any other thread.
        block.startCoroutineUndispatched(Unit, done)
        assertEquals("inside!", done.result!!.getOrThrow())
        // The thread-local goes back to its earlier null value once the block returns.
        assertNull(state.get())

        val failed = Completion<String>(EmptyCoroutineContext)
        val failing: suspend Unit.() -> String = { throw IllegalStateException("no") }
        // A throw comes back as a failed Result; it does not propagate to the caller.
        failing.startCoroutineUndispatched(Unit, failed)
        assertEquals("no", failed.result!!.exceptionOrNull()!!.message)

        val waiting = Completion<String>(EmptyCoroutineContext)
        val suspending: suspend Unit.() -> String = { suspendCoroutine { } }
        // suspendCoroutine with a block that never resumes leaves the coroutine suspended, so the
        // completion is never called.
        suspending.startCoroutineUndispatched(Unit, waiting)
        assertNull(waiting.result)
    }
}
