/*
 * Drives an ongoing notification for stepping through entries, with play or pause, previous and
 * next buttons that fire app broadcasts caught by a PlayReceiver registered while the service
 * lives. Bound clients get the service through PlayBinder and call it directly. showNotification
 * takes a wake lock, sets up the channel and views, puts the service in the foreground and asks
 * for audio focus; showPausedNotification flips the button to play and gives focus and the wake
 * lock back; cancelNotification tears the notification down. The builder, the two RemoteViews and
 * the focus request are shared state that later calls edit in place, and losing audio focus pauses
 * through the same paused path.
 */
package com.ixlalio.dict

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat

class PlayService : Service(), AudioManager.OnAudioFocusChangeListener {
    private var audioAttributes: AudioAttributes? = null
    /**
     * Built once on Android O and later and kept, because abandonAudioFocusRequest must be given
     * the same request object that was used to gain focus.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioManager: AudioManager? = null

    private var bigRemoteViews: RemoteViews? = null
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Fixed id 1 shared by startForeground and cancel, so each show or pause replaces the same
     * notification rather than adding another; startForeground does not accept 0.
     */
    private val notificationId = 0x0001
    private var notificationManager: NotificationManager? = null
    private var playReceiver: PlayReceiver? = null
    private var smallRemoteViews: RemoteViews? = null
    private val binder = PlayBinder()

    /**
     * Hands bound clients the outer service instance itself, so they can call its methods in the
     * same process.
     */
    inner class PlayBinder : Binder() {
        val service: PlayService
            get() = this@PlayService
    }

    override fun onCreate() {
        super.onCreate()
        // Listens for the five button actions for the service's whole life and is unregistered in
        // onDestroy; with a null permission and null handler, its broadcasts are delivered on the
        // main thread.
        playReceiver = PlayReceiver()
        val filter = IntentFilter()
        filter.addAction("com.ixlalio.dict.receiver.play")
        filter.addAction("com.ixlalio.dict.receiver.pause")
        filter.addAction("com.ixlalio.dict.receiver.prev")
        filter.addAction("com.ixlalio.dict.receiver.next")
        filter.addAction("com.ixlalio.dict.receiver.close")
        registerReceiver(
            playReceiver,
            filter,
            null,
            null
        )
    }

    override fun onDestroy() {
        releaseWakeLock()
        abandonAudioFocus()
        // Focus and the wake lock are let go before leaving the foreground, and the receiver is
        // unregistered before super.onDestroy.
        stopForeground(true)
        unregisterReceiver(playReceiver)
        super.onDestroy()
        // Runs last, after this service's own receiver is already unregistered.
        PlayReceiver.sendCloseBroadcast(this)
    }

    /**
     * Replaces the builder and both RemoteViews with fresh ones. showPausedNotification edits
     * these same objects, so they must exist first.
     */
    fun buildNotification(
        channelId: String,
        index: Int,
        total: Int,
        chapterName: String,
        pronounce: String,
        detail: String,
        isPlaying: Boolean
    ) {
        this.notificationBuilder = NotificationCompat.Builder(this, channelId)
        this.smallRemoteViews = RemoteViews(packageName, R.layout.layout_small_notification)
        this.bigRemoteViews = RemoteViews(packageName, R.layout.layout_big_notification)

        // For index 3 and total 20 the label ends in 3/20; both views then get the same four
        // texts.
        val progress = "快速回顾 $index/$total"
        System.out.print(progress)
        bigRemoteViews!!.setTextViewText(R.id.progress, progress)
        smallRemoteViews!!.setTextViewText(R.id.progress, progress)
        bigRemoteViews!!.setTextViewText(R.id.chapter, chapterName)
        smallRemoteViews!!.setTextViewText(R.id.chapter, chapterName)
        bigRemoteViews!!.setTextViewText(R.id.detail, detail)
        smallRemoteViews!!.setTextViewText(R.id.detail, detail)
        bigRemoteViews!!.setTextViewText(R.id.pronounce, pronounce)
        smallRemoteViews!!.setTextViewText(R.id.pronounce, pronounce)
        // While playing, the button shows the stop icon and its click sends the pause action;
        // otherwise it shows the play icon and sends the play action.
        if (isPlaying) {
            smallRemoteViews!!.setImageViewResource(R.id.imgPlay, R.drawable.ic_notificationbar_audio_stop)
            bigRemoteViews!!.setImageViewResource(R.id.imgPlay, R.drawable.ic_notificationbar_audio_stop)
        } else {
            smallRemoteViews!!.setImageViewResource(R.id.imgPlay, R.drawable.ic_notificationbar_audio_play)
            bigRemoteViews!!.setImageViewResource(R.id.imgPlay, R.drawable.ic_notificationbar_audio_play)
        }
        val flags = this.pendingIntentFlags
        // All three broadcasts share request code 2 but differ by action, so they stay distinct
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes any that already exist.
        val pendingIntentPlay = PendingIntent.getBroadcast(
            applicationContext, 2,
            Intent(if (isPlaying) "com.ixlalio.dict.receiver.pause" else "com.ixlalio.dict.receiver.play"),
            flags
        )
        val pendingIntentNext = PendingIntent.getBroadcast(
            applicationContext, 2,
            Intent("com.ixlalio.dict.receiver.next"),
            flags
        )
        val pendingIntentPrev = PendingIntent.getBroadcast(
            applicationContext, 2,
            Intent("com.ixlalio.dict.receiver.prev"),
            flags
        )
        // Only the big view wires previous and next; the small view gets just the play button.
        smallRemoteViews!!.setOnClickPendingIntent(R.id.imgPlay, pendingIntentPlay)
        bigRemoteViews!!.setOnClickPendingIntent(R.id.imgPlay, pendingIntentPlay)
        bigRemoteViews!!.setOnClickPendingIntent(R.id.imgNext, pendingIntentNext)
        bigRemoteViews!!.setOnClickPendingIntent(R.id.imgPrev, pendingIntentPrev)

        // The same activity intent backs two PendingIntents told apart by request codes 0 and 2,
        // carrying the chapter name as the forward extra, which FLAG_UPDATE_CURRENT replaces on
        // each rebuild. A failure here is logged and the notification is still built, just without
        // these taps.
        try {
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.putExtra("forward", chapterName)
            val activity = PendingIntent.getActivity(applicationContext, 0, intent, flags)
            notificationBuilder!!.setContentIntent(activity)
            val action = PendingIntent.getActivity(applicationContext, 2, intent, flags)
            smallRemoteViews!!.setOnClickPendingIntent(R.id.layoutAction, action)
            bigRemoteViews!!.setOnClickPendingIntent(R.id.layoutAction, action)
        } catch (e: Exception) {
            Log.e("", "", e)
        }
        notificationBuilder!!.setCustomContentView(this.smallRemoteViews)
        notificationBuilder!!.setCustomBigContentView(this.bigRemoteViews)
        // Ongoing keeps the user from swiping it away; an empty vibration pattern, no sound and
        // alert-once keep frequent rebuilds quiet, while on Android O and later the channel
        // settings govern these.
        notificationBuilder!!.setOngoing(true)
        notificationBuilder!!.setVibrate(LongArray(0))
        notificationBuilder!!.setSmallIcon(R.drawable.notification_small_icon)
        notificationBuilder!!.setSound(null)
        notificationBuilder!!.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
        notificationBuilder!!.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        notificationBuilder!!.setOnlyAlertOnce(true)
    }

    fun showPausedNotification() {
        // Focus and the wake lock are given back even when there is no notification to update.
        abandonAudioFocus()
        releaseWakeLock()
        // Edits the views left by the last buildNotification instead of rebuilding, so the texts
        // stay; calling startForeground again with the same id updates the shown notification.
        if (notificationBuilder != null) {
            val flags = this.pendingIntentFlags
            smallRemoteViews?.setImageViewResource(R.id.imgPlay, R.drawable.ic_notificationbar_audio_play)
            bigRemoteViews?.setImageViewResource(R.id.imgPlay, R.drawable.ic_notificationbar_audio_play)
            val action = PendingIntent.getBroadcast(
                applicationContext, 2,
                Intent("com.ixlalio.dict.receiver.play"),
                flags
            )
            smallRemoteViews?.setOnClickPendingIntent(R.id.imgPlay, action)
            bigRemoteViews?.setOnClickPendingIntent(R.id.imgPlay, action)
            notificationBuilder?.setCustomContentView(this.smallRemoteViews)
            notificationBuilder?.setCustomBigContentView(this.bigRemoteViews)
            startForeground(notificationId, notificationBuilder?.build())
        }
    }

    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Does nothing while a lock is held, so repeated showNotification calls keep the first lock
     * and its timeout.
     */
    fun acquireWakeLock() {
        if (this.wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.ixlalio.dict:PlayService")
            // Times out after 600000 ms, ten minutes, even if releaseWakeLock is never called.
            wakeLock?.acquire((60 * 10 * 1000).toLong())
        }
    }

    /**
     * The first call, and the first call after cancelNotification, creates the channel and builds
     * the notification. Later calls rebuild the views, whose actions would otherwise pile up, with
     * the new texts and the button set to pause. Returns the focus request result, or null if no
     * AudioManager or focus request is available.
     */
    fun showNotification(index: Int, totalCount: Int, word: String, pronounce: String, content: String): Int? {
        // Each call runs the whole sequence of wake lock, foreground notification and focus
        // request; the focus result does not stop the notification from showing.
        acquireWakeLock()
        if (audioManager == null) {
            var am = getSystemService(AUDIO_SERVICE)
            if (am is AudioManager) {
                this.audioManager = am
            }
        }
        if (notificationManager == null) {
            var mn = getSystemService(NOTIFICATION_SERVICE)
            if (mn is NotificationManager) {
                this.notificationManager = mn
            }

            // On O and later these channel settings win over the builder's: lights on, vibration
            // off and no sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel =
                    NotificationChannel(
                        "com.ixlalio.dict",
                        "NOTIFICATION",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                notificationChannel.enableLights(true)
                notificationChannel.enableVibration(false)
                notificationChannel.setSound(null, null)
                notificationManager?.createNotificationChannel(notificationChannel)
            }
            if (notificationBuilder == null) {
                buildNotification("com.ixlalio.dict", index, totalCount, word, pronounce, content, true)
            }
        } else {
            buildNotification("com.ixlalio.dict", index, totalCount, word, pronounce, content, true)
        }
        this.notificationBuilder?.setSmallIcon(R.drawable.notification_small_icon)
        // Without a NotificationManager the service is not moved to the foreground, yet focus is
        // still requested.
        if (notificationManager != null) {
            startForeground(notificationId, this.notificationBuilder?.build())
        }
        return requestAudioFocus()
    }

    /**
     * A transient or a full focus loss pauses playback. Every other change is ignored.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> {
                // Pause playback
                showPausedNotification()
                MainActivity.instance.handlePlayerAction("pause")
            }
        }
    }

    /**
     * Returns the AudioManager result code, for example AUDIOFOCUS_REQUEST_GRANTED, or null when
     * there is no AudioManager.
     */
    fun requestAudioFocus(): Int? {
        val requestFocusResult: Int?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Attributes and request are made on the first call and reused; setWillPauseWhenDucked
            // means a duck request reaches onAudioFocusChange as a focus change instead of the
            // system lowering the volume itself.
            if (this.audioFocusRequest == null) {
                if (this.audioAttributes == null) {
                    this.audioAttributes =
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                }
                if (this.audioAttributes == null) {
                    this.audioFocusRequest = null
                } else this.audioFocusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(this.audioAttributes!!).setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(this).build()
            }
            requestFocusResult =
                if (this.audioFocusRequest == null || audioManager == null) null else audioManager!!.requestAudioFocus(
                    this.audioFocusRequest!!
                )
        } else {
            System.out.print("requestFocus")
            // Before O, focus is requested for the ring stream with this service as the listener.
            requestFocusResult = if (audioManager == null) null else audioManager!!.requestAudioFocus(
                this,
                AudioManager.STREAM_RING,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
        return requestFocusResult
    }

    fun abandonAudioFocus() {
        // On O and later this needs the stored request, so before any request has been made it
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioManager != null && this.audioFocusRequest != null) {
                audioManager!!.abandonAudioFocusRequest(this.audioFocusRequest!!)
            }
        } else if (audioManager != null) {
            audioManager!!.abandonAudioFocus(this)
        }
    }

    fun releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock!!.release()
            // Nulling the field lets acquireWakeLock create and acquire a fresh lock next time.
            wakeLock = null
        }
    }

    fun cancelNotification() {
        try {
            // Clearing the builder and the manager makes the next showNotification take its
            // first-call path and recreate both, and makes showPausedNotification update nothing
            // until then.
            notificationBuilder = null
            releaseWakeLock()
            abandonAudioFocus()
            stopForeground(true)
            if (notificationManager != null) {
                notificationManager!!.cancel(notificationId)
            }
            notificationManager = null
        } catch (e: Exception) {
            // A failure at any step is logged and the remaining steps are skipped.
            Log.e("", "", e)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return this.binder
    }

    /**
     * Android S and later require an explicit mutability flag on PendingIntents, so FLAG_IMMUTABLE
     * is added there.
     */
    val pendingIntentFlags: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
}
