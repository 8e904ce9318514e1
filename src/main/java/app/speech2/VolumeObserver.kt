/*
 * Watches changes to music-stream volume and to the audio output, and forwards the current music
 * volume to a single listener. register builds a filter for volume-change, wired-headset and
 * Bluetooth-headset connection broadcasts. It then registers a receiver that holds the observer
 * only weakly. unregister removes that receiver and drops the listener. The receiver reads the
 * listener from the observer each time a broadcast arrives, so setListener works whether it is
 * called before or after register.
 */
package app.speech2

import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import java.lang.ref.WeakReference

class VolumeObserver(private val context: Context) {
    private val audioManager: AudioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var receiver: VolumeReceiver? = null
    private var listener: VolumeListener? = null

    fun register() {
        IntentFilter().run {
            addAction(VOLUME_CHANGED_ACTION)
            addAction(HEADSET_PLUG_ACTION)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            // Keeps the receiver so unregister can pass this same instance to unregisterReceiver.
            VolumeReceiver(this@VolumeObserver).also { receiver = it }.also { context.registerReceiver(it, this) }
        }
    }

    fun unregister() {
        // Does nothing if register was never called.
        receiver?.also { context.unregisterReceiver(it) }
        receiver = null
        listener = null
    }


    /**
     * Reads the music stream's current level, which is at most getMaxVolume().
     */
    fun getVolume(): Int {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    fun getMaxVolume(): Int {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    fun setListener(listener: VolumeListener?) {
        this.listener = listener
    }

    interface VolumeListener {
        fun onVolumeChanged(volume: Int)
    }

    class VolumeReceiver(observer: VolumeObserver) : BroadcastReceiver() {
        val observerRef: WeakReference<VolumeObserver>? = WeakReference(observer)

        override fun onReceive(context: Context, intent: Intent) {
            // The observer may have been collected while this receiver stays registered.
            val observer = observerRef?.get() ?: return
            if (observer.listener == null) return
            // Only volume changes on the music stream pass here. Changes on other streams are
            // ignored, because their action matches neither headset branch.
            if (isStreamVolumeChange(intent)) {
                observer.listener!!.onVolumeChanged(observer.getVolume())
            } else if (intent.action == BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED ||
                    intent.action == HEADSET_PLUG_ACTION) {
                // Headset broadcasts carry no volume, so the listener receives the music volume as
                // read at this moment.
                observer.listener!!.onVolumeChanged(observer.getVolume())
            }
        }

        fun isStreamVolumeChange(intent: Intent): Boolean {
            // A missing stream-type extra reads as -1, which never equals STREAM_MUSIC, so such
            // intents are not treated as music volume changes.
            return intent.action != null && intent.action == VOLUME_CHANGED_ACTION &&
                    intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) ==
                    AudioManager.STREAM_MUSIC
        }
    }

    companion object {
        /**
         * These must match the system broadcast strings exactly, because the filter and the extra
         * lookup compare them by string equality.
         */
        const val VOLUME_CHANGED_ACTION: String = "android.media.VOLUME_CHANGED_ACTION"
        const val EXTRA_VOLUME_STREAM_TYPE: String = "android.media.EXTRA_VOLUME_STREAM_TYPE"
        const val HEADSET_PLUG_ACTION: String = "android.intent.action.HEADSET_PLUG"
    }
}
