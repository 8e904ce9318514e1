package com.ixlalio.dict

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** A Dart call's reply. */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var error: String? = null

    override fun success(result: Any?) = run { answered = true; value = result }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = run { answered = true; error = errorCode }

    override fun notImplemented() = run { answered = true; error = "notImplemented" }
}

/** Launches the app as Android does, then plays the Dart side of its channels. */
class Dart(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity = controller.get()
    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    /** Each call the app made to Dart, as (channel, call). */
    val calls = ArrayList<Pair<String, MethodCall>>()
    var onCall: (String, MethodCall) -> Unit = { _, _ -> }

    init {
        messenger.dartHandler = { channel, call, result ->
            calls += channel to call
            onCall(channel, call)
            result?.success(null)
        }
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { messenger.callFromDart(channel, method, arguments, it); idle() }

    fun app(method: String, arguments: Any? = null) = call(MainActivity.METHOD_CHANNEL, method, arguments)

    fun received(channel: String) = calls.filter { it.first == channel }.map { it.second }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Lets the app run for ms, on the main looper's clock and in real time. */
        fun run(ms: Long) {
            repeat((ms / 50).toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            }
            idle()
        }

        /** Android's start: the service binds to the real PlayService, the activity comes up. */
        fun launch(intent: Intent? = null): Dart {
            val app = RuntimeEnvironment.getApplication()
            val binder = Robolectric.buildService(PlayService::class.java).create().get().onBind(null)
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayService::class.java), binder)
            val launch = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            return Dart(Robolectric.buildActivity(MainActivity::class.java, launch.setClass(app, MainActivity::class.java)).setup())
                .also { idle() }
        }
    }
}
