/*
 * Receives the playback notification's broadcast actions and relays them to the running
 * MainActivity, which passes each one to Dart as a method call. Pause and close also update
 * PlayService's notification through the activity's playBinder. Broadcasts carrying notifyUIOnly
 * set to true are ignored here.
 */
package com.ixlalio.dict

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 播放通知的广播接收者 */
class PlayReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_PAUSE = "com.ixlalio.dict.receiver.pause"
        const val ACTION_PLAY = "com.ixlalio.dict.receiver.play"
        const val ACTION_NEXT = "com.ixlalio.dict.receiver.next"
        const val ACTION_PREV = "com.ixlalio.dict.receiver.prev"
        const val ACTION_CLOSE = "com.ixlalio.dict.receiver.close"

        const val EXTRA_NOTIFY_UI_ONLY = "notifyUIOnly" // 为 true 时 onReceive 不做处理

        /**
         * Defaults notifyUIOnly to true, so onReceive skips the broadcast; pass false to have it
         * cancel the notification and send "close" to Dart.
         */
        fun sendCloseBroadcast(context: Context, notifyUIOnly: Boolean = true) {
            val intent = Intent(ACTION_CLOSE)
            intent.putExtra(EXTRA_NOTIFY_UI_ONLY, notifyUIOnly)
            context.sendBroadcast(intent, null)
        }
    }
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent counts as not UI-only, but then no action matches and nothing happens.
        // Every branch reads MainActivity.instance, which onCreate must have set first; reading
        // the lateinit property earlier throws.
        val notifyUIOnly = intent?.getBooleanExtra(EXTRA_NOTIFY_UI_ONLY, false) ?: false
        if (!notifyUIOnly) {
            when (intent?.action) {
                // The notification is switched to paused before Flutter is told to pause.
                ACTION_PAUSE -> {
                    MainActivity.instance.playBinder?.service?.showPausedNotification()
                    MainActivity.instance.invokeFlutterMethod("pause")
                }
                ACTION_NEXT -> {
                    MainActivity.instance.invokeFlutterMethod("next")
                }
                ACTION_PLAY -> {
                    MainActivity.instance.invokeFlutterMethod("play")
                }
                ACTION_PREV -> {
                    MainActivity.instance.invokeFlutterMethod("prev")
                }
                ACTION_CLOSE -> {
                    MainActivity.instance.playBinder?.service?.cancelNotification()
                    MainActivity.instance.invokeFlutterMethod("close")
                }
            }
        }
    }
}
