package zip

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.NonNull
import b6.a_2
import j9.c
import java.io.File
import l6.l_2
import l6.m_2
import l6.o_2
import net.lingala.zip4j.exception.ZipException
import p9.p_2

class ZipPlugin : a_2, m_2.c {

    override fun a(@NonNull call: l_2, @NonNull result: m_2.d) {
        if (call.a == "getPlatformVersion") {
            result.a("Android ${Build.VERSION.RELEASE}")
        } else if (call.a == "zip") {
            // Missing arguments become empty strings, which mean a derived dest and no encryption.
            val src: String = call.a<String>("src") ?: ""
            val dest: String = call.a<String>("dest") ?: ""
            val psd: String = call.a<String>("password") ?: ""
            result.a(zipFiles(src, dest, psd))
        } else {
            result.c()
        }
    }

    fun resolveDestPath(file: File, destOrigin: String): String {
        var dest = destOrigin

        // With no dest, the archive goes beside the source. A file's name is cut at its first dot,
        // so "/a/b/report.tar.gz" gives "/a/b/report.zip".
        if (dest == "") {
            if (file.isDirectory) {
                dest = file.parent + File.separator + file.name + ".zip"
            } else {
                var index = file.getName().indexOf(".");
                var name = file.name.substring(0, index)
                dest = file.parent + File.separator + name + ".zip"
            }
        } else {
            ensureParentDir(dest)
            // A dest ending in the separator is taken as a folder and gets a derived name, so
            // "/out/" with "photos" gives "/out/photos.zip".
            if (dest.endsWith(File.separator)) {
                var name = if (file.isDirectory) {
                    file.name
                } else {
                    file.getName().substring(0, file.getName().indexOf("."));
                }

                dest += name + ".zip"
            }
        }
        return dest
    }

    fun ensureParentDir(dest: String) {
        val dirFile: File = if (dest.endsWith(File.separator)) {
            File(dest)
        } else {
            val startIndex: Int = dest.indexOf(File.separator)
            File(dest.substring(0, startIndex))
        }
        if (!dirFile.exists()) {
            dirFile.mkdirs()
        }
    }

    fun zipFiles(src: String, dest: String, passwd: String): String {
        val file = File(src)
        val destPath = resolveDestPath(file, dest)
        val zipParameters: p_2 = p_2()
        // deflate compression at normal level
        zipParameters.q(8)
        zipParameters.p(5)
        if (passwd != "") {
            zipParameters.u(true)
            // standard zip encryption
            zipParameters.v(0)
            zipParameters.z(passwd.toCharArray())
        }
        try {
            val zipFile = c(destPath)
            if (file.isDirectory) {
                // The source directory itself is not added as an entry; only its direct children
                // are, with subdirectories and files going through separate calls.
                file.listFiles().forEach {
                    if (it.isDirectory) {
                        zipFile.c(it, zipParameters)
                    } else {
                        zipFile.a(it, zipParameters)
                    }
                }
            } else {
                zipFile.a(file, zipParameters)
            }
        } catch (e: ZipException) {
            e.printStackTrace()
            return ""
        }
        return destPath
    }

    override fun s(@NonNull flutterPluginBinding: a_2.b_2) {

        channel = m_2(flutterPluginBinding.e().l(), "analytics_plugin")
        channel.f(this)

    }

    override fun u(@NonNull binding: a_2.b_2) {
        channel.f(null)
    }

    companion object {
        private lateinit var channel: m_2
        private val mainHandler: Handler = Handler(Looper.getMainLooper())

        @JvmStatic
        fun registerWith(registrar: o_2.d) {
            channel = m_2(registrar.t(), "analytics_plugin")
            channel.f(ZipPlugin())
        }

        fun reportCrash(
            crashMessage: String?,
            crashDetail: String?,
            type : String
        ) {
            // Posting to the main looper makes the channel call run on the main thread whichever
            // thread reports the crash.
            mainHandler.post {
                channel.c(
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
