/*
 * Call the app's plug-ins by method name on their channels, as Dart would, and compare the answers
 * with values the test works out itself. Each test first sets up what the plug-in reads: signing
 * info and the APK path through Robolectric, or files in dir, a temporary directory made anew for
 * each test instance.
 */
package plugins

import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.ixlalio.dict.Dart
import com.ixlalio.dict.Reply
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import net.lingala.zip4j.core.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import velraro.VelraroPlugin
import zip.ZipPlugin

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("plugins").toFile()

    @Test
    fun signatureCodePathAndDexCrc() {
        // Before the test points the code path at its own APK, getDexCrc answers null.
        assertNull(Dart.launch().call("bucket", "getDexCrc").value)
        val cert = byteArrayOf(1, 2, 3, 4)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
        val dex = "dex".toByteArray()
        val apk = File(dir, "app.apk").also { f -> ZipOutputStream(f.outputStream()).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(dex) } }
        // ContextImpl.getPackageCodePath returns mAppDir of its mPackageInfo, so the context's
        // code path becomes app.apk, a zip whose only entry, classes.dex, holds the three bytes of
        // "dex".
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(app.baseContext, "mPackageInfo"), "mAppDir", apk.path)

        val dart = Dart.launch()
        assertEquals(apk.path, dart.call("bucket", "getCodePath").value)
        assertEquals(CRC32().apply { update(dex) }.value, dart.call("bucket", "getDexCrc").value)
        // MD5 of the certificate as 32 uppercase hex digits, two per byte with no separator; a
        // byte of -1 gives FF, as the formatter treats a Byte as unsigned.
        assertEquals(MessageDigest.getInstance("MD5").digest(cert).joinToString("") { "%02X".format(it) },
            dart.call("bucket", "getPackageSign").value)
        assertEquals("notImplemented", dart.call("bucket", "other").error)
    }

    @Test
    fun signWithoutSignerIsNull() {
        assertNull(Dart.launch().call("bucket", "getPackageSign").value)
    }

    /**
     * A 44-byte header for 16-bit mono PCM at 8000 Hz, so 16 bytes a millisecond, then ms × 16
     * zero bytes; 300 ms gives 4800 data bytes and a RIFF size of 36 + 4800 = 4836.
     */
    private fun wav(name: String, ms: Int) = File(dir, name).also {
        val data = ms * 16
        it.writeBytes(ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array())
    }

    @Test
    fun playerAnswersAtTheEndOrWhenReplaced() {
        val dart = Dart.launch()
        val first = dart.call("player_simple", "play", wav("a.wav", 300).toURI().toString())
        val second = dart.call("player_simple", "play", wav("b.wav", 300).toURI().toString())
        // Starting the second play answers the first false at once, before any run.
        assertEquals(false, first.value)
        Dart.run(2000)
        assertEquals(true, second.value)

        val asset = dart.call("player_simple", "play", "flutter_assets://sounds/tick.wav")
        Dart.run(2000)
        assertEquals(true, asset.value)

        val stopped = dart.call("player_simple", "play", wav("c.wav", 3000).toURI().toString())
        // stop answers true, and the pending 3000 ms play answers false with no run.
        assertEquals(true, dart.call("player_simple", "stop").value)
        assertEquals(false, stopped.value)

        val broken = dart.call("player_simple", "play", File(dir, "text.wav").apply { writeText("not sound") }.toURI().toString())
        Dart.run(1000)
        assertEquals(false, broken.value)
    }

    @Test
    fun velraroNotifiesDartAfterAttachOrRegistrar() {
        val dart = Dart.launch()
        VelraroPlugin.notifyDictUpgrade(1, 2, 3)
        assertEquals(listOf(1, 2, 3), dart.received("plugin_velraro").single { it.method == "checkDictUpgrade" }.arguments)

        val messenger = BinaryMessenger()
        val heard = ArrayList<Any?>()
        messenger.dartHandler = { _, call, _ -> heard += call.arguments }
        VelraroPlugin.registerWith(object : PluginRegistry.Registrar {
            override fun activeContext() = dart.activity
            override fun messenger() = messenger
        })
        VelraroPlugin.notifyDictUpgrade(4, 5, 6)
        // The stub messenger passes objects as they are, so one call came with [4, 5, 6]: after
        // registerWith, notifications go to the registrar's messenger.
        assertEquals(listOf(listOf(4, 5, 6)), heard)
    }

    private fun unzip(archive: String, password: String?): Map<String, String> {
        val out = Files.createTempDirectory("out").toFile()
        ZipFile(archive).apply { if (password != null) setPassword(password) }.extractAll(out.path)
        return out.walk().filter { it.isFile }.associate { it.relativeTo(out).path to it.readText() }
    }

    @Test
    fun zipFoldersAndFilesWithAndWithoutPassword() {
        val dart = Dart.launch()
        // A password of "" makes a plain archive, which unzip opens with no password, and "pw" an
        // encrypted one; the answer is the written archive's path.
        fun zip(src: File, dest: String, password: String = "") =
            dart.call("analytics_plugin", "zip", mapOf("src" to src.path, "dest" to dest, "password" to password)).value
        assertEquals("Android 15", dart.call("analytics_plugin", "getPlatformVersion").value)
        val folder = File(dir, "words").apply { File(this, "sub").mkdirs() }
        File(folder, "a.txt").writeText("apple")
        File(folder, "sub/b.txt").writeText("pear")
        val file = File(dir, "note.txt").apply { writeText("note") }

        // An empty dest puts the archive beside the source, named after it; the folder's files are
        // stored under their paths inside it.
        assertEquals("${dir.path}/words.zip", zip(folder, ""))
        assertEquals(mapOf("a.txt" to "apple", "sub/b.txt" to "pear"), unzip("${dir.path}/words.zip", null))
        // For a file the extension gives way to .zip; a dest ending in / is the folder to put it
        // in.
        assertEquals("${dir.path}/note.zip", zip(file, ""))
        assertEquals("${dir.path}/out/note.zip", zip(file, "${dir.path}/out/"))
        val readme = File(dir, "README").apply { writeText("read me") }
        assertEquals("${dir.path}/README.zip", zip(readme, ""))
        assertEquals("${dir.path}/out/README.zip", zip(readme, "${dir.path}/out/"))
        // A relative dest comes back as given and the archive lands in the working directory, so
        // finally deletes it even when the check fails.
        try { assertEquals("relative.zip", zip(readme, "relative.zip")) } finally { File("relative.zip").delete() }
        val locked = "${dir.path}/out/new/locked.zip"
        assertEquals(locked, zip(file, locked, "pw"))
        assertTrue(ZipFile(locked).isEncrypted)
        assertEquals(mapOf("note.txt" to "note"), unzip(locked, "pw"))
        assertFalse(runCatching { unzip(locked, "wrong") }.isSuccess)
        // A missing source answers "" instead of a path.
        assertEquals("", zip(File(dir, "missing.txt"), "${dir.path}/missing.zip"))
    }

    @Test
    fun reportCrashPostsToDartOnTheMainThread() {
        val dart = Dart.launch()
        var thread: Thread? = null
        dart.onCall = { _, _ -> thread = Thread.currentThread() }
        // reportCrash is called from a worker thread, joined at once; the call to Dart arrives,
        // after Dart.idle, on the main looper's thread.
        Thread { ZipPlugin.reportCrash("boom", "at line 1", "dart") }.apply { start(); join() }
        Dart.idle()
        assertEquals(mapOf("crashMessage" to "boom", "crashDetail" to "at line 1", "type" to "dart"),
            dart.received("analytics_plugin").single { it.method == "postCatchException" }.arguments)
        assertEquals(android.os.Looper.getMainLooper().thread, thread)
    }
}
