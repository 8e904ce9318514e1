/*
 * Drives MainActivity through its method channel with the Dart harness and checks the Android side
 * effects. These include the review notification's views, notification buttons and audio-focus
 * loss reaching Dart, the learning reminder, settings and home intents, app facts, volume
 * reporting, deep links and image compression. The review notification is read by inflating its
 * big content view, so the tests see the texts and icon resources a user would.
 */
package com.ixlalio.dict

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Parcel
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.speech2.VolumeObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read fresh on each use, so it reflects notifications posted since the last call.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun review(): Notification = notifications.getNotification(0x0001)

    /**
     * Inflates the remote views into a throwaway parent, so ids can be looked up as in the shade.
     */
    private fun shown(notification: Notification) = notification.bigContentView.apply(app, FrameLayout(app))

    private fun text(notification: Notification, id: Int) = shown(notification).findViewById<TextView>(id)!!.text.toString()

    /**
     * createdFromResId turns the shown icon back into the drawable resource it was loaded from.
     */
    private fun playIcon(notification: Notification) =
        shadowOf(shown(notification).findViewById<ImageView>(R.id.imgPlay)!!.drawable).createdFromResId

    /**
     * totalCount is fixed at 20, and the detail and pronunciation are derived from the word.
     */
    private fun play(dart: Dart, index: Int, word: String) = dart.app("play", mapOf("index" to index, "totalCount" to 20,
        "word" to word, "wordDetail" to "$word detail", "pronounce" to "/$word/"))

    @Test
    fun reviewNotificationPlaysPausesAndCloses() {
        val dart = Dart.launch()
        assertEquals(true, play(dart, 1, "apple").value)
        assertEquals(true, play(dart, 2, "pear").value)
        // Only the latest play is shown, and the progress reads index over totalCount (2 of 20
        // here).
        assertEquals(listOf("快速回顾 2/20", "pear", "/pear/", "pear detail"),
            listOf(R.id.progress, R.id.chapter, R.id.pronounce, R.id.detail).map { text(review(), it) })
        // While playing, the button shows the stop glyph.
        assertEquals(R.drawable.ic_notificationbar_audio_stop, playIcon(review()))
        // Each word's update replaces the views, so the notification does not grow.
        fun size() = Parcel.obtain().run { review().bigContentView.writeToParcel(this, 0); dataSize() }
        val size = size()
        repeat(5) { play(dart, 3, "pear") }
        // The parcel size stays the same after five more updates.
        assertEquals(size, size())

        assertTrue(dart.app("pause").answered)
        // Pausing switches the button back to the play glyph.
        assertEquals(R.drawable.ic_notificationbar_audio_play, playIcon(review()))
        // Clicking the inflated icon fires its pending intent, which reaches Dart as play once the
        // looper idles.
        shown(review()).findViewById<ImageView>(R.id.imgPlay)!!.performClick()
        Dart.idle()
        assertEquals("play", dart.calls.last().second.method)

        assertTrue(dart.app("close").answered)
        // Closing removes every notification.
        assertTrue(notifications.allNotifications.isEmpty())

        dart.controller.destroy()
        // Destroying the activity releases its service binding.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun notificationButtonsAndFocusLossReachDart() {
        val dart = Dart.launch()
        play(dart, 1, "apple")
        for (action in listOf(PlayReceiver.ACTION_NEXT, PlayReceiver.ACTION_PREV, PlayReceiver.ACTION_PLAY, PlayReceiver.ACTION_PAUSE)) {
            app.sendBroadcast(Intent(action))
        }
        // The UI-only NEXT must not be forwarded, which the next assertion confirms: only the four
        // plain actions arrive.
        app.sendBroadcast(Intent(PlayReceiver.ACTION_NEXT).putExtra(PlayReceiver.EXTRA_NOTIFY_UI_ONLY, true))
        Dart.idle()
        assertEquals(listOf("next", "prev", "play", "pause"), dart.received(MainActivity.METHOD_CHANNEL).map { it.method })
        // The button shows the play glyph at this point.
        assertEquals(R.drawable.ic_notificationbar_audio_play, playIcon(review()))

        for (loss in listOf(AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
            // Play first, so each loss interrupts an active session.
            play(dart, 2, "pear")
            // Uses the listener from the focus request the app made when it started playing.
            shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(loss)
            assertEquals(R.drawable.ic_notificationbar_audio_play, playIcon(review()))
            // Both permanent and transient loss pause playback and tell Dart.
            assertEquals("pause", dart.calls.last().second.method)
        }

        app.sendBroadcast(Intent(PlayReceiver.ACTION_CLOSE))
        Dart.idle()
        assertTrue(notifications.allNotifications.isEmpty())
        // The close button's broadcast clears the notification and also reaches Dart.
        assertEquals("close", dart.calls.last().second.method)
    }

    @Test
    fun learningReminderOrSettingsHint() {
        val dart = Dart.launch()
        // Arguments are a list of content and showWarning.
        assertTrue(dart.app("setNotification", listOf("今天复习 20 个词", true)).answered)
        val reminder = notifications.allNotifications.single()
        assertEquals("今天复习 20 个词", reminder.extras.getString(Notification.EXTRA_TEXT))
        // The title comes from app_name and the sub-text from notify_learn_title, whatever the
        // caller sends.
        assertEquals(app.getString(R.string.app_name), reminder.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notify_learn_title), reminder.extras.getString(Notification.EXTRA_SUB_TEXT))
        // Tapping the reminder targets MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(reminder.contentIntent).savedIntent.component!!.className)

        dart.app("setNotification", listOf("", false))
        // An empty text with false produces the settings hint toast, which names the app.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.app_name)))
    }

    @Test
    fun settingsAndHome() {
        val dart = Dart.launch()
        val started = shadowOf(dart.activity)
        assertTrue(dart.app("openNotificationSetting").answered)
        started.nextStartedActivity.run {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, action)
            // The notification settings are opened for this package through the package extra.
            assertEquals(app.packageName, getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        dart.app("openPermissionSetting")
        started.nextStartedActivity.run {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, action)
            // Permission settings use the application details screen with a package: URI.
            assertEquals(Uri.parse("package:${app.packageName}"), data)
        }
        assertEquals(true, dart.app("backHome").value)
        // backHome answers true and starts the launcher's home intent.
        assertTrue(started.nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun appFacts() {
        val dart = Dart.launch()
        assertEquals(true, dart.app("isProduct").value)
        // The official channel and isProduct true are the values this test build reports.
        assertEquals("official", dart.app("getChannelName").value)
        assertEquals(false, dart.app("isPad").value)
        RuntimeEnvironment.setQualifiers("xlarge")
        // isPad follows the xlarge screen qualifier, read at call time.
        assertEquals(true, dart.app("isPad").value)
        // Unknown methods answer notImplemented.
        assertEquals("notImplemented", dart.app("noSuchMethod").error)
    }

    @Test
    fun volumeFractionAndPush() {
        val dart = Dart.launch()
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The value is a fraction of the maximum: with a maximum of 15, 5 would give about 0.333.
        assertEquals(5.0 / max, dart.app("getCurrentVolume").value)

        val change = Intent(VolumeObserver.VOLUME_CHANGED_ACTION)
        app.sendBroadcast(Intent(change).putExtra(VolumeObserver.EXTRA_VOLUME_STREAM_TYPE, AudioManager.STREAM_RING))
        app.sendBroadcast(Intent(change).putExtra(VolumeObserver.EXTRA_VOLUME_STREAM_TYPE, AudioManager.STREAM_MUSIC))
        Dart.idle()
        // Only music-stream changes are pushed to Dart; the ring-stream broadcast is ignored.
        assertEquals(listOf(5.0 / max), dart.received(MainActivity.METHOD_CHANNEL).filter { it.method == "volumeChange" }.map { it.arguments })

        // A second unregister does nothing, and a receiver whose observer was collected skips the change.
        VolumeObserver(app).apply { register(); unregister(); unregister() }
        VolumeObserver(app).register()
        // The last registered VolumeReceiver belongs to the observer created just above, which
        // nothing keeps alive.
        val orphan = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<VolumeObserver.VolumeReceiver>().last()
        // Up to 100 garbage collections, stopping once the weak reference clears.
        repeat(100) { if (orphan.observerRef!!.get() != null) System.gc() }
        assertNull(orphan.observerRef!!.get())
        app.sendBroadcast(Intent(change).putExtra(VolumeObserver.EXTRA_VOLUME_STREAM_TYPE, AudioManager.STREAM_MUSIC))
        // This broadcast must pass without error even though the observer is gone.
        Dart.idle()
    }

    @Test
    fun deeplinkOnceAndForward() {
        val dart = Dart.launch(Intent(Intent.ACTION_VIEW, Uri.parse("dict://word/apple")).putExtra(MainActivity.FORWARD_EXTRA, "apple"))
        // The launch URI is handed out once; the second request gets null.
        assertEquals("dict://word/apple", dart.app("deeplink").value)
        assertNull(dart.app("deeplink").value)
        // FORWARD_EXTRA makes the activity start a MAIN intent.
        assertEquals(Intent.ACTION_MAIN, shadowOf(dart.activity).nextStartedActivity.action)
        dart.controller.newIntent(Intent(app, MainActivity::class.java))
        // A new intent without the extra starts nothing, and neither does a plain launch.
        assertNull(shadowOf(dart.activity).nextStartedActivity)
        assertNull(shadowOf(Dart.launch().activity).nextStartedActivity)
    }

    @Test
    fun compressImagesWritesJpegs() {
        val dart = Dart.launch()
        val dir = Files.createTempDirectory("images").toFile()
        val sources = (1..2).map { n ->
            File(dir, "in$n.png").also { f -> f.outputStream().use {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }
        // Each source path maps to an output name; the third path does not exist.
        val paths = mapOf(sources[0].path to "a", sources[1].path to "b", File(dir, "missing.png").path to "c")
        // Dart's call is answered at once; the images are compressed off the main thread.
        var finishedBeforeReply = true
        dart.call(MainActivity.METHOD_CHANNEL, "compressImages", mapOf("paths" to paths, "tempImagePath" to dir.path, "taskId" to "t7"),
            Reply { finishedBeforeReply = dart.received(MainActivity.METHOD_CHANNEL).any { it.method == "compressImagesFinish" } })
        // The reply arrives before compressImagesFinish.
        assertFalse(finishedBeforeReply)
        // Polls for up to about 5 seconds, 50 ms at a time.
        repeat(100) { if (dart.received(MainActivity.METHOD_CHANNEL).none { it.method == "compressImagesFinish" }) Dart.run(50) }
        val finish = dart.received(MainActivity.METHOD_CHANNEL).single { it.method == "compressImagesFinish" }.arguments
        // Outputs are named <name>.jpg in tempImagePath; the missing file gets no entry, and
        // taskId is echoed back.
        assertEquals(mapOf("a" to "${dir.path}/a.jpg", "b" to "${dir.path}/b.jpg", "taskId" to "t7"), finish)
        for (name in listOf("a", "b")) {
            // 0xFF is the first byte of the JPEG start-of-image marker.
            assertEquals(0xFF.toByte(), File(dir, "$name.jpg").readBytes()[0])
        }
    }
}
