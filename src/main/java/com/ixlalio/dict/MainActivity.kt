/*
 * Hosts the Flutter UI and links it to Android through one method channel,
 * "com.ixlalio.word/method", kept in the companion so other classes can reach it.
 * configureFlutterEngine binds PlayService through the application context and keeps its binder in
 * playBinder. It also installs a handler that sends Dart calls to notification, settings, volume,
 * deep-link and image-compression helpers. Native events go the other way on the same channel:
 * volume changes, finished compression tasks and player actions are pushed to Dart with
 * invokeMethod. onCreate records the running activity in instance and starts the volume observer;
 * onDestroy unregisters the observer and unbinds the service.
 */
package com.ixlalio.dict

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.speech2.VolumeObserver
import com.facebook.stetho.Stetho
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import notify.NotificationHelper

class MainActivity : FlutterActivity(), VolumeObserver.VolumeListener {
    companion object {
        const val METHOD_CHANNEL = "com.ixlalio.word/method"
        const val FORWARD_EXTRA = "forward"

        /**
         * Set in configureFlutterEngine and shared statically, so it holds the channel of the most
         * recently configured engine and stays null until one is configured; every native-to-Dart
         * call here goes through it.
         */
        var methodChannel: MethodChannel? = null

        // 正在运行的 MainActivity，在 onCreate 中设置
        lateinit var instance: MainActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Captured before super.onCreate, so the value is already in place when engine
        // configuration, run from there, installs the "deeplink" handler that reads it.
        deeplinkUrl = intent.data?.toString()
        super.onCreate(savedInstanceState)
        handleForwardIntent()
        
        // A launcher MAIN intent that reaches an activity that is not its task's root makes this
        // copy finish at once. It returns before instance and the volume observer are set, so the
        // existing activity stays the one in use.
        if (!isTaskRoot) {
            val intent = intent
            if (intent != null) {
                val action = intent.action
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && 
                    Intent.ACTION_MAIN == action) {
                    finish()
                    return
                }
            }
        }
        // Published for PlayReceiver, which calls into the running activity through it.
        instance = this
        // The observer gets the application context rather than the activity, and volume changes
        // arrive in onVolumeChanged.
        volumeController = VolumeObserver(applicationContext)
        volumeController?.register()
        volumeController?.setListener(this)
    }

    override fun onDestroy() {
        volumeController?.unregister()
        // Unbinds with the same application context and connection object that
        // configureFlutterEngine bound with; the CustomApplication check matches the one around
        // bindService.
        if (applicationContext is CustomApplication) serviceConnection?.let { applicationContext.unbindService(it) }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent comes first so that handleForwardIntent, which reads intent, sees the new
        // intent's extras; a new deep link replaces any one that Dart has not fetched yet.
        setIntent(intent)
        deeplinkUrl = intent.data?.toString()
        super.onNewIntent(intent)
        handleForwardIntent()
    }
    // 回到桌面
    fun goToHome() {
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        this.startActivity(homeIntent)
    }

    /** 处理带 forward 参数的启动 */
    fun handleForwardIntent() {
        val forward = intent.getStringExtra(FORWARD_EXTRA)
        // Any non-empty forward extra, whatever its value, starts a bare ACTION_MAIN intent; an
        // absent or empty extra does nothing.
        if (!forward.isNullOrEmpty()) {
            startActivity(Intent(Intent.ACTION_MAIN))
        }
    }

    // 检查权限是否已经被授予
    fun requestPermissionsIfNeeded(callbackId: Int, vararg permissions: String) {
        // If even one permission is missing, the whole list is requested, including ones already
        // granted; the answer arrives in onRequestPermissionsResult under callbackId.
        val anyDenied = permissions.any {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // 权限没有被授予
        if (anyDenied) {
            // 请求权限
            ActivityCompat.requestPermissions(this, permissions, callbackId)
        }
    }

    // 压缩图片
    fun compressImages(paths: Map<String, String>, tempImagePath: String, taskId: String) {
        val result = mutableMapOf<String, String?>()
        
        // Runs on the worker thread started by the "compressImages" handler; entries with an empty
        // path, an undecodable file or a failed save are left out of the result rather than
        // reported as errors.
        for ((path, fileName) in paths) {
            if (path.isNotEmpty()) {
                val bmp = decodeBitmap(path)
                if (bmp != null) {
                    val compressedPath = saveCompressedImage(bmp, tempImagePath, fileName)
                    if (!compressedPath.isNullOrEmpty()) {
                        // Keyed by the caller's fileName, so Dart matches outputs by name; e.g. an
                        // entry ("/a.png", "img1") yields result["img1"] = tempImagePath +
                        // "/img1.jpg".
                        result[fileName] = compressedPath
                    }
                }
            }
        }
        
        // Added after the loop, so a fileName equal to "taskId" would be replaced by the task id.
        result["taskId"] = taskId

        // 在主线程通知 Flutter 压缩完成
        runOnUiThread {
            // Platform channel messages must be sent from the main thread, hence the hop away from
            // the worker.
            methodChannel?.invokeMethod("compressImagesFinish", result)
        }
    }

    private var serviceConnection: ServiceConnection? = null
    /**
     * Null until onServiceConnected runs and again after a disconnect; every use goes through ?.
     * so calls made in the meantime do nothing.
     */
    var playBinder: PlayService.PlayBinder? = null
    /**
     * Holds the latest intent's data URI as a string; the "deeplink" call hands it out once and
     * clears it.
     */
    private var deeplinkUrl: String? = null
    private var volumeController: VolumeObserver? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Stetho debugging is set up only for debuggable builds.
        if (isDebuggable(this)) {
            Stetho.initializeWithDefaults(this)
        }
        super.configureFlutterEngine(flutterEngine)
        // Created before bindService so the same object can later be passed to unbindService in
        // onDestroy.
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // The cast throws if the service hands back a binder of any other type.
                playBinder = service as PlayService.PlayBinder
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                playBinder = null
            }
        }

        if (applicationContext is CustomApplication) {
            val intent = Intent(applicationContext, PlayService::class.java)
            // Bound through the application context and unbound in onDestroy. BIND_AUTO_CREATE
            // starts the service if it is not running.
            applicationContext.bindService(intent, serviceConnection!!, BIND_AUTO_CREATE)
        }

        // Stored in the companion before the handler is installed, so PlayReceiver and
        // onVolumeChanged can push calls to Dart.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL).also {
            methodChannel = it
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "openNotificationSetting" -> {
                        openNotificationSettings()
                        result.success(null)
                    }
                    "setNotification" -> {
                        // Expects a list [content, showWarning]; a non-list argument returns
                        // without replying to result, and a list shorter than two throws on
                        // indexing.
                        val args = call.arguments as? List<*> ?: return@setMethodCallHandler
                        requestPermissionsIfNeeded(
                            39, Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR)
                        val content = args[0] as? String
                        val showWarning = args[1] as? Boolean
                        // Non-empty content shows the learning notification, with showWarning
                        // defaulting to false; otherwise a hint pointing to settings is shown.
                        if (!content.isNullOrEmpty()) {
                            NotificationHelper.show(
                                this@MainActivity,
                                context.getString(R.string.app_name),
                                context.getString(R.string.notify_learn_title),
                                content,
                                showWarning ?: false
                            )
                        } else {
                            NotificationHelper.showSettingsHint(
                                context,
                                context.getString(R.string.app_name)
                            )
                        }
                        result.success(null)
                    }
                    "isProduct" -> {
                        result.success(true)
                    }
                    "getChannelName" -> {
                        val ai = applicationContext.packageManager.getApplicationInfo(
                            applicationContext.packageName, PackageManager.GET_META_DATA)
                        // Reads the CHANNEL meta-data entry from the manifest; a missing key is
                        // sent as an empty string.
                        val channel = ai.metaData.getString("CHANNEL")
                        result.success(channel ?: "")
                    }
                    "openPermissionSetting" -> {
                        openAppSettings()
                        result.success(null)
                    }
                    "play" -> {
                        // Missing arguments default to index 1 of 1 and to empty strings.
                        val index = call.argument<Int>("index") ?: 1
                        val totalCount = call.argument<Int>("totalCount") ?: 1

                        val word = call.argument<String>("word") ?: ""
                        val wordDetail = call.argument<String>("wordDetail") ?: ""
                        val pronounce = call.argument<String>("pronounce") ?: ""
                        // status is null when the service is not bound, so the reply is true only
                        // when showNotification returns 1.
                        val status = playBinder?.service?.showNotification(index, totalCount, word, pronounce, wordDetail)
                        result.success(status == 1)
                    }
                    "close" -> {
                        playBinder?.service?.cancelNotification()
                        result.success(null)
                    }
                    "isPad" -> {
                        result.success(isPad(applicationContext))
                    }
                    "pause" -> {
                        playBinder?.service?.showPausedNotification()
                        result.success(null)
                    }
                    "deeplink" -> {
                        // One-shot: the URL is returned and then cleared, so a second call gets
                        // null until another intent brings a new one.
                        result.success(deeplinkUrl)
                        deeplinkUrl = null
                    }
                    "getCurrentVolume" -> {
                        print(volumeController?.getVolume())
                        // Reports volume as a fraction of the maximum, e.g. 6 of 15 gives 0.4;
                        // with no observer both sides fall back to 1 and the reply is 1.0.
                        result.success((volumeController?.getVolume() ?: 1) * 1.0 / (volumeController?.getMaxVolume() ?: 1))
                    }
                    "compressImages" -> {
                        val paths = call.argument<Map<String, String>>("paths") ?: emptyMap();
                        val tempImagePath = call.argument<String>("tempImagePath") ?: ""
                        // taskId is sent back in the finish message so Dart can tell concurrent
                        // compression requests apart.
                        val taskId = call.argument<String>("taskId") ?: ""
                        // Off the main thread; the result comes back as "compressImagesFinish".
                        Thread { compressImages(paths, tempImagePath, taskId) }.start()
                        result.success(null)
                    }
                    "backHome" -> {
                        goToHome()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * Reads the whole file into memory and decodes it; null comes back when reading or decoding
     * throws, or when BitmapFactory cannot decode the bytes.
     */
    fun decodeBitmap(filePath: String): Bitmap? {
        return try {
            val bytes = File(filePath).readBytes();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size);
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Any exception while reading applicationInfo is treated as not debuggable.
     */
    fun isDebuggable(context: Context): Boolean {
        return try {
            val applicationInfo: ApplicationInfo = context.applicationInfo
            applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Writes bmp as tempImagePath/fileName.jpg, replacing any file already there, and returns that
     * path, or null if any step throws.
     */
    fun saveCompressedImage(bmp: Bitmap, tempImagePath: String, fileName: String): String? {
        return try {
            val compressedFilePath = "$tempImagePath/$fileName.jpg"
            val file = File(compressedFilePath)
            val out = FileOutputStream(file)
            val byteArrayOutputStream = ByteArrayOutputStream()
            // This first encoding at quality 100 goes only to memory; its size in KB picks the
            // quality of the real write.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            // 进行质量压缩
            val quality = when (byteArrayOutputStream.toByteArray().size / 1024) {
                in 20241..Int.MAX_VALUE -> 40
                in 5*1024+1..20240 -> 50
                in 1*1024+1..5*1024 -> 60
                in 513..1*1024 -> 75
                else -> 100
            }
            // Size bands in KB: 20241 and up gives 40, 5121 to 20240 gives 50, 1025 to 5120 gives
            // 60, 513 to 1024 gives 75, 512 or less gives 100; e.g. a 3000 KB first encoding is
            // written at quality 60.
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            out.flush()
            out.close()
            compressedFilePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun openNotificationSettings() {
        try {
            val intent = Intent()
            // NEW_TASK is set on every path, including the fallback below.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // From Android 8.0 the per-app notification settings screen is opened, addressed by
            // package; older versions get the app details screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // android 8.0 引导
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                intent.putExtra("android.intent.extra.CHANNEL_ID", applicationInfo.uid)
            } else {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            }

            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
            startActivity(intent)
        } catch (e: Exception) {
            // If starting the first screen throws, for instance because no activity handles it,
            // the app details screen is opened with a package: URI instead.
            e.printStackTrace()
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
    }
    /**
     * Opens the system app details page for this package, where the user can change its
     * permissions.
     */
    fun openAppSettings() {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    override fun onVolumeChanged(newVolume: Int) {
        print(newVolume)
        val max = volumeController?.getMaxVolume() ?: 1
        
        // Sends the volume as a fraction of the maximum, e.g. 5 of 15 gives about 0.33; without an
        // observer the divisor is 1, and nothing is sent before any engine is configured.
        methodChannel?.invokeMethod("volumeChange", newVolume * 1.0 / max)
    }

    fun isPad(context: Context): Boolean {
        return context.resources.configuration.screenLayout and
            Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * Passes a player action name unchanged as the Dart method name, with no arguments.
     */
    fun handlePlayerAction(action: String) = invokeFlutterMethod(action)

    fun invokeFlutterMethod(method: String, data: BasicMessageChannel.Reply<Any>? = null) {
        // This call only uses the shared methodChannel, set once an engine has been configured.
        methodChannel?.invokeMethod(method, data) // 传递数据
    }
}
