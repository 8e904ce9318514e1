/*
 * Exposes three facts about the installed app to Flutter over a method channel: an uppercase MD5
 * hex of its first signing certificate, its APK path, and the CRC stored for its classes.dex
 * entry. All three are computed once in onAttachedToEngine from the application context and kept
 * in fields. onMethodCall only returns those fields. A signature or CRC lookup that fails leaves
 * its field null, which Dart receives as null.
 */
package app.signature

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/** SignaturePlugin */
public class SignaturePlugin(): FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private var packageSignature : String? = null;
  private var codePath : String? = null;
  private var dexCrc : Long? = null;

  /**
   * Answers from the cached fields only, so results reflect the package as it was read at attach
   * time. Any other method name gets notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPackageSign" -> result.success(this.packageSignature)
      "getDexCrc" -> result.success(this.dexCrc)
      "getCodePath" -> result.success(this.codePath)
      else -> result.notImplemented()
    }
  }

  fun md5Hex(byteStr: ByteArray): String {
    val buffer = StringBuffer()
    try {
      //获取md5摘要对象
      val instance: MessageDigest = MessageDigest.getInstance("MD5")
      //对字节数组计算摘要
      instance.reset()
      instance.update(byteStr)
      val digest: ByteArray = instance.digest()
      for (b in digest) {
        // Masking with 0xff maps the signed byte to 0..255, so byte -1 becomes 255 and prints as
        // ff rather than a negative value.
        val i :Int = b.toInt() and 0xff
        var hexString = Integer.toHexString(i)
        // Pads single-digit values so that 10 yields 0a, which keeps the 16-byte digest at 32 hex
        // characters.
        if (hexString.length < 2) {
          hexString = "0$hexString"
        }
        buffer.append(hexString)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return buffer.toString()
  }
  fun getDexCrc(context: Context): Long? {
    val path = context.packageCodePath
    System.out.print("getDexCrc path is $path");
    try {
      val zipfile: ZipFile = ZipFile(path)
      // use closes the archive before the CRC is read, which works because getCrc reads a value
      // already held in the ZipEntry.
      val zipEntry: ZipEntry? = zipfile.use { it.getEntry("classes.dex") }
      // Returns the CRC recorded in the APK's zip entry, or null without one; nothing is
      // recomputed.
      return zipEntry?.getCrc()
    } catch (e: java.io.IOException) {
      e.printStackTrace()
    }
    return null
  }

   @SuppressLint("PackageManagerGetSignatures")
  fun getPackageSignature(context: Context): String? {
    var sign : String? = null
    var manager: PackageManager = context.getPackageManager()
    var name = context.packageName;
    var sigs: Array<Signature>? = null
    try {
      // SDK_INT above 28 means API 29 or later, which uses signing certificates; older versions
      // use the legacy signatures flag.
      if (Build.VERSION.SDK_INT > 28) {
        val info = manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val signingInfo = info.signingInfo
        sigs = signingInfo?.getApkContentsSigners()
      } else {
        @SuppressLint("PackageManagerGetSignatures") val info = manager.getPackageInfo(name, PackageManager.GET_SIGNATURES)
        sigs = info.signatures
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    if (sigs != null) {
      if (sigs.isNotEmpty()) {
        // Only the first signer is hashed. An empty or null array leaves sign null.
        val signature = sigs[0]
        sign = md5Hex(signature.toByteArray()).uppercase(Locale.ROOT)
      }
    }
    return sign
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    this.packageSignature = getPackageSignature(flutterPluginBinding.applicationContext)
    this.codePath = getCodePath(flutterPluginBinding.applicationContext)
    this.dexCrc = getDexCrc(flutterPluginBinding.applicationContext);
    // The handler is registered only after the fields are filled, so every call sees the computed
    // values.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "bucket")
    channel.setMethodCallHandler(this)
  }
  fun getCodePath(context: Context): String {
    return context.packageCodePath
  }
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
