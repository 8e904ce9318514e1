/*
 * Owns one AudioRecord and runs a session as one or two executor tasks. When savePath is set, a
 * BlurRecognitionTask consumes a queue that the AudioRecognitionTask fills. Sessions are
 * controlled only through flags: requestStop asks both tasks to finish, and releaseThreads cancels
 * them and waits briefly.
 */
package app.speech

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import engine.Recognizer
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class SpeechRecognizer(
        private val recognizer: Recognizer,
        private val blurRecognizer: Recognizer,
        private val sampleRate: Int,
        private val savePath: String? = null,
        private val waveCount: Int = 0,
        private val executor: ThreadPoolExecutor
) {

  /**
   * This is a byte count used for each read. For example, at 16000 Hz it gives 1600 bytes, which
   * is 800 samples or 50 ms.
   */
  private val bufferSize = (BUFFER_SECONDS * sampleRate).roundToInt()
  private val audioRecord =
          AudioRecord(
                  MediaRecorder.AudioSource.VOICE_RECOGNITION,
                  sampleRate,
                  AudioFormat.CHANNEL_IN_MONO,
                  AudioFormat.ENCODING_PCM_16BIT,
                  bufferSize * 2
          )
  private val mainHandler: Handler = Handler(Looper.getMainLooper())
  private var recognizerTask: AudioRecognitionTask? = null
  private var blurTask: BlurRecognitionTask? = null
  private var blurFuture: FutureTask<Int>? = null
  private var recognizerFuture: FutureTask<Int>? = null

  init {

    // A recorder that failed to initialize is released and the constructor throws.
    if (audioRecord.state == AudioRecord.STATE_UNINITIALIZED) {
      audioRecord.release()
      throw IOException("Failed to initialize recorder. Microphone might be already in use.")
    }
  }

  companion object {
    private const val BUFFER_SECONDS = 0.1F
    const val NO_VALUE = -1
    const val NO_TIMEOUT = -1
    const val TYPE_RECOGNIZE = 0b01
    const val TYPE_BLUR = 0b00
    const val TYPE_SKIP = 0b10
  }

  /**
   * Starts recognition. Does nothing if recognition is active.
   * @return true if recognition was actually started
   */
  fun startRecognition(listener: RecognitionListener, timeout: Int): Boolean {
    // Only this class sets recognizerFuture and nothing here clears it, so once a session has
    // started, every later call returns false.
    if (recognizerFuture != null) {
      return false
    }

    var queue: LinkedBlockingQueue<ByteArray>? = null

    // Without a save path, results carry TYPE_SKIP. With a save path they carry TYPE_BLUR, and the
    // blur task posts its own results with id 1.
    var sentenceType = TYPE_SKIP
    if (savePath != null && savePath.isNotEmpty()) {
      sentenceType = TYPE_BLUR
      queue = LinkedBlockingQueue()
      blurTask = BlurRecognitionTask(listener, sampleRate, queue, blurRecognizer, mainHandler, RandomAccessFile(savePath, "rw"))
      blurFuture = FutureTask(blurTask)
      // The executor must run both tasks at once, because the blur task blocks on the queue until
      // the recognizer task fills it.
      executor.execute(blurFuture)
    }

    recognizerTask =
            AudioRecognitionTask(
                    listener,
                    sampleRate,
                    bufferSize,
                    audioRecord,
                    recognizer,
                    sentenceType,
                    queue,
                    timeout,
                    mainHandler,
                    rmsCount = if (waveCount <= 0) 0 else bufferSize / waveCount
            )

    recognizerFuture = FutureTask(recognizerTask)

    executor.execute(recognizerFuture)

    return true
  }

  /**
   * Stops recognition. All listeners should receive final result if there is
   * any. Does nothing if recognition is not active.
   * @return true if recognition was actually stopped
   */
  fun requestStop(): Boolean {
    logMessage("stopRecognizerThread recognizerFuture $recognizerFuture")
    val future = recognizerFuture ?: return false
    if (future.isDone || future.isCancelled) return false
    // Only sets flags; each task ends its own loop and posts its final result.
    recognizerTask?.requestFinish()
    blurTask?.requestFinish()
    return true
  }

  fun start(listener: RecognitionListener) = startRecognition(listener, NO_TIMEOUT)

  fun stop() = requestStop()

  fun releaseThreads() {
    logMessage("stopRecognizerThread recognizerFuture $recognizerFuture")
    // With no session started, no task releases the recorder.
    recognizerFuture ?: audioRecord.release()
    // Each task gets up to 200 ms to end after the cancel flag is set. On a timeout or failure,
    // the recorder is released and the future is cancelled with an interrupt.
    try {
      recognizerTask?.requestCancel()
      recognizerFuture?.get(200, TimeUnit.MILLISECONDS)
    } catch (e: Exception) {
      audioRecord.release()
      recognizerFuture?.cancel(true)
    }
    try {
      blurTask?.requestCancel()
      blurFuture?.get(200, TimeUnit.MILLISECONDS)
    } catch (e: Exception) {
      blurFuture?.cancel(true)
    }
  }

  fun logMessage(message: String) {}
}
