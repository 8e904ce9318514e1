/*
 * Pins down edge cases of small shared helpers, with no app launched. These cover making paths
 * relative, closing resources, coroutine context lookup, a registry keyed by type, and HTTP/2
 * settings and push handling. Each test calls the helper directly and checks the exact values
 * callers rely on.
 */
package library

import app.pairs.PairMaker
import app.paths.PathHelper
import app.paths.PathHelperBase
import app.paths.PathUtils
import coroutine.channels.FlagElement
import format.HandlerRegistry
import handler.FormatHandler
import http2.PushObserver
import http2.Settings
import okhttp3.internal.http2.ErrorCode
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.io.use
import java.io.Closeable
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun pairMakerKeepsNulls() {
        // A null second value stays null in the pair.
        assertEquals(1 to null, PairMaker(1, null))
    }

    @Test
    fun relativePathRules() {
        fun rel(path: String, base: String) = PathUtils.relativePath(Paths.get(path), Paths.get(base)).toString()
        // Dot segments are removed before relativising.
        assertEquals("b", rel("a/./b", "a"))
        // An empty base returns the whole normalised path.
        assertEquals("a/b", rel("a/./b", ""))
        // Sibling paths climb one level: a/c from a/b is ../c.
        assertEquals("../c", rel("a/c", "a/b"))
        assertEquals("x", rel("../x", ".."))
        // A base that climbs above its start cannot be reversed, so it throws
        // IllegalArgumentException.
        assertTrue(runCatching { rel("y", "../x") }.exceptionOrNull() is IllegalArgumentException)
        val zip = FileSystems.newFileSystem(Files.createTempDirectory("fs").resolve("a.zip"), mapOf("create" to "true"))
        // This also works on a zip file system, where an absolute path against an empty base drops
        // its root.
        assertEquals(zip.getPath("x"), PathUtils.relativePath(zip.getPath("/x"), zip.getPath("")))
        assertTrue(PathHelper() is PathHelperBase)
    }

    private class Resource(private val failure: Throwable? = null) : Closeable {
        var closed = false

        override fun close() {
            closed = true
            // The flag is set before throwing, so tests can see close was called even when it
            // fails.
            failure?.let { throw it }
        }
    }

    @Test
    fun useClosesAndKeepsTheBlocksFailure() {
        val resource = Resource()
        // The block's value is returned and the resource is closed.
        assertEquals(3, resource.use { 3 })
        assertTrue(resource.closed)

        val blockFailure = IllegalStateException("block")
        val closeFailure = IOException("close")
        val thrown = runCatching { Resource(closeFailure).use { throw blockFailure } }.exceptionOrNull()
        assertSame(blockFailure, thrown)
        // When both fail, the block's exception is thrown and the close failure is attached as its
        // only suppressed exception.
        assertSame(closeFailure, thrown!!.suppressed.single())

        // A close failure alone propagates even though the block succeeded.
        assertSame(closeFailure, runCatching { Resource(closeFailure).use { 1 } }.exceptionOrNull())
        // A null receiver still runs the block.
        assertEquals("ok", (null as Closeable?).use { "ok" })
    }

    @Test
    fun flagElementIsFoundByItsKey() {
        val element = FlagElement()
        val context = EmptyCoroutineContext + element
        // The companion object acts as the context key, so lookup returns the same instance that
        // was added.
        assertSame(element, context[FlagElement])
        assertFalse(context[FlagElement]!!.flag)
        context[FlagElement]!!.flag = true
        // The flag starts false and is mutable through the context, because the context holds that
        // instance.
        assertTrue(element.flag)
        // A context without the element answers null.
        assertNull(EmptyCoroutineContext[FlagElement])
    }

    private class Format(private val type: Int) : FormatHandler {
        override fun getType() = type
    }

    @Test
    fun handlerRegistryKeysByType() {
        val first = Format(7)
        HandlerRegistry.register(Format(3))
        HandlerRegistry.register(first)
        // Handlers are looked up by the value their getType returns.
        assertSame(first, HandlerRegistry.getHandler(7))
        val later = Format(7)
        HandlerRegistry.register(later)
        // Registering the same type again replaces the earlier handler.
        assertSame(later, HandlerRegistry.getHandler(7))
        assertNull(HandlerRegistry.getHandler(5))
    }

    @Test
    fun settingsSetMergeAndDefaults() {
        val empty = Settings()
        // Unset values give these defaults: header table size -1, unlimited concurrent streams, a
        // 65535 initial window, and the caller's defaults for frame size and header list size.
        assertEquals(listOf(-1, Int.MAX_VALUE, 65535, 16384, 8192), listOf(empty.getHeaderTableSize(),
            empty.getMaxConcurrentStreams(), empty.getInitialWindowSize(), empty.getMaxFrameSize(16384), empty.getMaxHeaderListSize(8192)))
        assertTrue(empty.getEnablePush(true))

        val settings = Settings()
        settings[Settings.HEADER_TABLE_SIZE] = 4096
        settings[Settings.ENABLE_PUSH] = 0
        settings[-1] = 9
        // Ids outside the table, here -1 and COUNT, are ignored, so only two values count.
        settings[Settings.COUNT] = 9
        assertTrue(settings.isSet(Settings.HEADER_TABLE_SIZE))
        assertFalse(settings.isSet(Settings.MAX_FRAME_SIZE))
        assertEquals(2, settings.size())
        // ENABLE_PUSH set to 0 turns push off, overriding the default.
        assertFalse(settings.getEnablePush(true))

        val other = Settings()
        other[Settings.MAX_CONCURRENT_STREAMS] = 100
        other[Settings.MAX_FRAME_SIZE] = 32768
        other[Settings.MAX_HEADER_LIST_SIZE] = 1000
        other[Settings.INITIAL_WINDOW_SIZE] = 1
        // merge copies only the values set in the other table and keeps the rest.
        settings.merge(other)
        assertEquals(listOf(4096, 100, 32768, 1000, 1), listOf(settings.getHeaderTableSize(), settings.getMaxConcurrentStreams(),
            settings.getMaxFrameSize(0), settings.getMaxHeaderListSize(0), settings.getInitialWindowSize()))
        // Two existing values plus four merged gives 6.
        assertEquals(6, settings.size())
        settings.clear()
        assertEquals(0, settings.size())
    }

    @Test
    fun noOpPushObserverAcceptsAndConsumes() {
        val observer = PushObserver.NO_OP
        assertTrue(observer.onRequest(1, emptyList()))
        assertTrue(observer.onHeaders(1, emptyList(), true))
        val source = Buffer().writeUtf8("abcdef")
        // NO_OP accepts everything and consumes exactly byteCount bytes: 4 of the 6 are read,
        // leaving ef.
        assertTrue(observer.onData(1, source, 4, false))
        assertEquals("ef", source.readUtf8())
        // A reset from NO_OP does nothing and does not throw.
        observer.onRstStream(1, ErrorCode.CANCEL)
    }
}
