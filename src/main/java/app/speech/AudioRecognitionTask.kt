/*
 * Reads 16-bit mono audio in a loop on an executor thread, sends chunks that are not all zero to
 * the recognizer, and posts results, volume levels and the end state through mainHandler. Other
 * threads steer the loop only by setting the volatile flags through requestFinish, requestCancel,
 * requestReset and setPause. Each chunk that is sent to the recognizer is also added to the
 * optional queue, which then gets a one-byte zero end marker. call closes the recognizer on every
 * path. It returns -1 after a cancel or when no audio was read.
 */
package app.speech

import android.media.AudioRecord
import android.os.Handler
import engine.Recognizer
import java.io.IOException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Callable
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class AudioRecognitionTask(
        private val listener: RecognitionListener,
        sampleRate: Int,
        private val bufferSize: Int,
        private val audioRecord: AudioRecord,
        private val recognizer: Recognizer,
        private val sentenceType: Int,
        private val queue: BlockingQueue<ByteArray>?,
        timeoutMills: Int = SpeechRecognizer.NO_TIMEOUT,
        private val mainHandler: Handler,
        private var rmsCount: Int
) : Callable<Int> {

  @Volatile private var isFinish = false
  @Volatile private var isCancel = false
  @Volatile private var isPause = false
  @Volatile private var isReset = false

  /**
   * Converts the timeout into samples. For example, 5000 ms at 16000 Hz gives 80000 samples. The
   * multiplication is done as a Long so the product cannot overflow Int before the division.
   */
  private val timeoutSamples: Int = if (timeoutMills != SpeechRecognizer.NO_TIMEOUT) (timeoutMills.toLong() * sampleRate / 1000).toInt() else SpeechRecognizer.NO_TIMEOUT

  private var remainingSamples = timeoutSamples

  override fun call(): Int {

    audioRecord.startRecording()

    if (audioRecord.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
      audioRecord.stop()
      val ioe = IOException("Failed to start recording. Microphone might be already in use.")
      mainHandler.post { listener.onError(ioe) }
    }

    val buffer = ByteArray(bufferSize)

    // Stays true until a read returns data. If it is still true at the end, no final result or end
    // marker is sent.
    var isEnd = true

    try {

      while (!isFinish && (timeoutSamples == SpeechRecognizer.NO_TIMEOUT || remainingSamples > 0) && !isCancel) {

        val nread = audioRecord.read(buffer, 0, buffer.size)

        // While paused, reads keep draining the recorder, but that data is dropped and does not
        // count against the timeout.
        if (isPause) continue else if (isReset) {
          recognizer.reset()
          isReset = false
        }

        // A failed read throws, and the catch below turns that into a normal exit from the loop.
        if (nread <= 0) throw RuntimeException("error reading audio buffer")

        if (nread > 0 && isEnd) {
          isEnd = false
        }

        // The chunk is copied because buffer is overwritten by the next read while posted
        // callbacks and the queue still hold it.
        val input = buffer.copyOfRange(0, nread)

        // 沉默的数据不送入识别，但仍计入超时
        if (!input.isSilent()) {

          if (rmsCount > 0)
                  // Requiring rmsCount > 0 also keeps computeRms from dividing by a zero block
                  // size.
                  mainHandler.post { listener.onVolume(board = input.computeRms(1)) }

          if (recognizer.accept(input, nread)) {
            val result = recognizer.sentenceResult()

            mainHandler.post { listener.onSentenceResult(sentenceType, result) }
          } else {
            val result = recognizer.partialResult()
            mainHandler.post { listener.onPartialResult(sentenceType, result) }
          }

          queue?.add(input)
        }

        // Each 16-bit mono sample takes two bytes.
        if (timeoutSamples != SpeechRecognizer.NO_TIMEOUT) {
          // nread is in bytes, so a full 1600-byte read removes 800 samples.
          remainingSamples -= nread / 2
        }
      }
    } catch (e: Exception) {}
    logMessage("RecognizerCall isFinish $isFinish,isCancel $isCancel")
    audioRecord.release()
    val isTimeout = timeoutSamples != SpeechRecognizer.NO_TIMEOUT && remainingSamples <= 0
    if ((isFinish || isTimeout) && !isCancel && !isEnd) {
      when {
        // A session that ran out of time posts onTimeout in place of a final result.
        isTimeout -> mainHandler.post { listener.onTimeout() }
        else -> {
          val result = recognizer.finalResult()
          mainHandler.post { listener.onFinalResult(sentenceType, result) }
        }
      }
      recognizer.close()
      // The zero byte ends BlurRecognitionTask's loop. Without a queue the method returns 1 here.
      queue?.add(byteArrayOf(0)) ?: return 1
    } else {
      recognizer.close()
      return -1
    }

    return 1
  }

  private fun logMessage(message: String) {}

  /**
   * 计算byte数组的一段或全部的RMS平方根计算部分音量 */
  fun ByteArray.computeRms(channelCount: Int): DoubleArray {
    val bytesPerSample = if (channelCount == 2) 4 else 2

    val blockSize = rmsCount
    // rmsCount is the block size in bytes. For example, 1600 bytes with rmsCount 160 give 10
    // levels, and bytes left over after the last full block are dropped.
    val blockCount = this.size / blockSize

    return DoubleArray(blockCount) { i ->
      val blockStart = blockSize * i
      val blockEnd = min(this.size - bytesPerSample, blockStart + blockSize)

      var sum = 0.0
      var count: Int = 0

      // The range is inclusive, so a block's last sample is also the next block's first. blockEnd
      // is clamped so that position + 1 stays inside the array.
      for (position in blockStart..blockEnd step bytesPerSample) {
        // Decodes little-endian signed 16-bit audio. The high byte keeps its sign, the low byte is
        // masked to 0..255, and dividing by 32768 scales the sample to about -1..1.
        val value = (this[position + 1].toInt() shl 8) or (this[position].toInt() and 0xFF)
        val sample = value / 32768f
        sum += sample.toDouble().pow(2)
        count++
      }
      sqrt(sum / count)
    }
  }

  /**
   * 判断数据是否为沉默
   *
   * 即每个字节都为零
   */
  fun ByteArray.isSilent(): Boolean {
    return !any { it != 0.toByte() }
  }

  fun requestReset() {
    isReset = true
  }

  fun requestCancel() {
    isCancel = true
  }

  fun requestFinish() {
    isFinish = true
  }

  fun setPause(pause: Boolean) {
    isPause = pause
  }
}
