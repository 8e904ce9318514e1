/*
 * Stands in for the Flutter side in tests. launch starts the real PlayService binding and
 * MainActivity, then installs a handler on the engine's messenger. That handler records each
 * app-to-Dart call, passes it to onCall and answers null. Calls from Dart go through callFromDart
 * with a Reply, and the main looper is drained afterwards, so synchronous answers are already
 * recorded. Reply, feedMicrophone, idle and run are shared by the package's tests.
 */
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
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration

/** A Dart call's reply; onAnswer sees it when it comes. */
class Reply(private val onAnswer: (Reply) -> Unit = {}) : MethodChannel.Result {
    // Tells a missing answer apart from success(null).
    var answered = false
    var value: Any? = null
    var error: String? = null

    private fun answer(result: Any?, errorCode: String?) {
        answered = true
        value = result
        error = errorCode
        onAnswer(this)
    }

    override fun success(result: Any?) = answer(result, null)

    // Only the code is kept, so tests compare error to strings such as NO_MODEL.
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer(null, errorCode)

    // Recorded as the code notImplemented, which tests use to tell an unhandled method.
    override fun notImplemented() = answer(null, "notImplemented")
}

/** Feeds PCM to the microphone as it would come: the bytes, then zeros. */
fun feedMicrophone(pcm: ByteArray) {
    var at = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            // For example, with 1000 bytes left and a read of 1600, 1000 are copied, 600 are
            // zeroed and 1600 is reported.
            val n = minOf(size, pcm.size - at)
            System.arraycopy(pcm, at, audioData, offset, n)
            at += n
            // The 5 ms sleep keeps a reading thread from spinning once the bytes run out; every
            // read still reports a full buffer.
            if (n < size) audioData.fill(0, offset + n, offset + size).also { Thread.sleep(5) }
            return size
        }
    })
}

/** Launches the app as Android does, then plays the Dart side of its channels. */
class Dart(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity = controller.get()
    /**
     * Requires setup to have created the Flutter engine.
     */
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

    fun call(channel: String, method: String, arguments: Any? = null, reply: Reply = Reply()): Reply =
        reply.also { messenger.callFromDart(channel, method, arguments, it); idle() }

    fun app(method: String, arguments: Any? = null) = call(MainActivity.METHOD_CHANNEL, method, arguments)

    /**
     * Keeps the order in which the app made the calls.
     */
    fun received(channel: String) = calls.filter { it.first == channel }.map { it.second }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Lets the app run for ms, on the main looper's clock and in real time. */
        fun run(ms: Long) {
            // Steps 50 ms at a time, and any remainder under 50 is dropped: run(120) advances 100
            // ms. Real sleeping lets background threads keep pace with the looper clock.
            repeat((ms / 50).toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            }
            idle()
        }

        /** Android's start: the service binds to the real PlayService, the activity comes up. */
        fun launch(intent: Intent? = null): Dart {
            val app = RuntimeEnvironment.getApplication()
            // The binder is registered for PlayService's component, so the activity's bindService
            // connects to a real service instance.
            val binder = Robolectric.buildService(PlayService::class.java).create().get().onBind(null)
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayService::class.java), binder)
            val launch = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // setup takes the activity through create, start and resume before the test sees it.
            return Dart(Robolectric.buildActivity(MainActivity::class.java, launch.setClass(app, MainActivity::class.java)).setup())
                .also { idle() }
        }
    }
}
