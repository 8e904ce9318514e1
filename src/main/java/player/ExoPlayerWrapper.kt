/*
 * Wraps one ExoPlayer so that each play request answers its Flutter result exactly once. The
 * answer is true when playback reaches the end, and false if playback errors, is stopped, or is
 * replaced by a newer play. pendingResult holds the single open result, and finishPending clears
 * it after answering, so later listener callbacks find nothing left to answer.
 */
package player

import android.content.Context

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

import io.flutter.plugin.common.MethodChannel

class ExoPlayerWrapper(context: Context): Player.Listener {
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()
    private var pendingResult: MethodChannel.Result? = null

    init {
        // Registers the wrapper itself as listener so that errors and the ended state reach
        // finishPending.
        exoPlayer.addListener(this)
    }

    fun play(uri: String, result: MethodChannel.Result) {
        finishPending(false)
        pendingResult = result
        exoPlayer.setMediaItem(MediaItem.fromUri(uri))
        exoPlayer.prepare()
        exoPlayer.play()
    }

    fun stop() {
        finishPending(false)
        exoPlayer.stop()
    }

    // Completes the result of the last play call, if any, exactly once
    private fun finishPending(success: Boolean) {
        pendingResult?.success(success)
        pendingResult = null
    }

    override fun onPlayerError(error: PlaybackException) {
        finishPending(false)
        super.onPlayerError(error)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            finishPending(true)
        }
    }
}
