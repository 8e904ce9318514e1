/*
 * Exposes Android zipping to Flutter over a method channel and lets native code push crash reports
 * back to Dart on that same channel. A "zip" call resolves the archive path, builds zip4j
 * parameters, adds the source to the archive and returns the archive path. The channel is kept in
 * the companion object. It is set either by engine attachment or by the legacy registrar, and
 * reportCrash reuses it, so one of those must run first.
 */
package zip

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants

class ZipPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Missing "zip" arguments become empty strings. An empty password means no encryption, and an
     * empty dest means the archive goes beside the source.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "zip") {
            val src: String = call.argument<String>("src") ?: ""
            val dest: String = call.argument<String>("dest") ?: ""
            val psd: String = call.argument<String>("password") ?: ""
            result.success(zipFiles(src, dest, psd))
        } else {
            result.notImplemented()
        }
    }

    /**
     * A dest ending in the separator names a directory. For example, "/out/" with source
     * "/a/data.csv" gives "/out/data.zip". Any other non-empty dest is used unchanged as the
     * archive path, after its parent directories are created.
     */
    fun resolveDestPath(file: File, destOrigin: String): String {
        var dest = destOrigin

        // With no dest, the archive goes beside the source. A file's name is cut at its first dot,
        // if any, so "/a/b/report.tar.gz" gives "/a/b/report.zip".
        if (dest == "") {
            if (file.isDirectory) {
                dest = file.parent + File.separator + file.name + ".zip"
            } else {
                var name = file.name.substringBefore(".")
                dest = file.parent + File.separator + name + ".zip"
            }
        } else {
            ensureParentDir(dest)
            if (dest.endsWith(File.separator)) {
                var name = if (file.isDirectory) {
                    file.name
                } else {
                    file.getName().substringBefore(".");
                }

                dest += name + ".zip"
            }
        }
        return dest
    }

    fun ensureParentDir(dest: String) {
        // The directory to create is dest itself when it ends in the separator. Otherwise it is
        // everything up to and including the last separator, so "/x/y/a.zip" gives "/x/y/".
        val dirFile: File = if (dest.endsWith(File.separator)) {
            File(dest)
        } else {
            val startIndex: Int = dest.lastIndexOf(File.separator)
            File(dest.substring(0, startIndex + 1))
        }
        if (!dirFile.exists()) {
            dirFile.mkdirs()
        }
    }

    fun zipFiles(src: String, dest: String, passwd: String): String {
        val file = File(src)
        val destPath = resolveDestPath(file, dest)
        // Deflate at normal level is used every time; a non-empty password adds standard zip
        // encryption with the same settings for every entry.
        val zipParameters: ZipParameters = ZipParameters()
        zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE)
        zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL)
        if (passwd != "") {
            zipParameters.setEncryptFiles(true)
            zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD)
            zipParameters.setPassword(passwd.toCharArray())
        }
        try {
            val zipFile = ZipFile(destPath)
            if (file.isDirectory) {
                // For a directory source, each child is added separately, so the archive holds the
                // directory's contents without the directory itself as a top-level folder.
                file.listFiles().forEach {
                    if (it.isDirectory) {
                        zipFile.addFolder(it, zipParameters)
                    } else {
                        zipFile.addFile(it, zipParameters)
                    }
                }
            } else {
                zipFile.addFile(file, zipParameters)
            }
        } catch (e: ZipException) {
            e.printStackTrace()
            return ""
        }
        return destPath
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {

        // This assignment also replaces the channel that reportCrash sends through.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "analytics_plugin")
        channel.setMethodCallHandler(this)

    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    companion object {
        /**
         * Shared by every instance. Calling reportCrash before either registration path has run
         * throws on this uninitialized property.
         */
        private lateinit var channel: MethodChannel
        private val mainHandler: Handler = Handler(Looper.getMainLooper())

        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            channel = MethodChannel(registrar.messenger(), "analytics_plugin")
            channel.setMethodCallHandler(ZipPlugin())
        }

        fun reportCrash(
            crashMessage: String?,
            crashDetail: String?,
            type : String
        ) {
            // Posting to the main looper lets reportCrash be called from any thread, while the
            // channel call itself runs on the main thread.
            mainHandler.post {
                channel.invokeMethod(
                    "postCatchException", mapOf(
                        "crashMessage" to crashMessage,
                        "crashDetail" to crashDetail,
                        "type" to type
                    )
                )
            }
        }
    }
}
