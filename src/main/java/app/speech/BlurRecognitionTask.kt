package app.speech

import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import engine.Recognizer
import java.io.RandomAccessFile
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Callable

/**
 * Consumes chunks from queue on its own thread and feeds them to blurRecognizer. Returns 1 after
 * posting a final result, or -1 when cancelled or interrupted.
 */
class BlurRecognitionTask(
  private val listener: RecognitionListener,
  private val sampleRate: Int,
  private val queue: BlockingQueue<ByteArray>,
  private val blurRecognizer: Recognizer,
  private val mainHandler: Handler,
  private val outputStream: RandomAccessFile? = null
) : Callable<Int> {

  @Volatile private var isCancel = false
  @Volatile private var isReset = false
  @Volatile private var isFinish = false
  private var isStart = true

  fun requestCancel() {
    isCancel = true
  }

  fun requestFinish() {
    isFinish = true
  }

  @RequiresApi(Build.VERSION_CODES.KITKAT)
  override fun call(): Int {

    var isInit = true

    try {

      while (!isFinish && !isCancel) {

        // Blocks until a chunk arrives. After a normal end AudioRecognitionTask enqueues a
        // one-byte zero chunk, which wakes this call so the loop condition is checked again.
        val input = queue.take()

        // On reset or cancel, queued chunks and any audio already written to outputStream are
        // discarded.
        if (isReset || isCancel) {

          queue.clear()
          outputStream?.channel?.truncate(0)
          isReset = false
          continue

        } else if (isStart) {
          isStart = false
          // Audio is written after room for the WAV header, and an older, longer file is cut.
          outputStream?.apply { setLength(44); seek(44) }
        }

        // A lone zero byte is that end marker, not audio, so it is neither recognized nor written.
        // It ends the loop as a finish does, also when the recording ended on its timeout.
        if (input.size == 1 && input[0] == 0.toByte()) {
          isFinish = true
          continue
        }
        if (input.isNotEmpty()) isInit = false

        if (isCancel) continue
        if (blurRecognizer.accept(input, input.size)) {
          val blurResult = blurRecognizer.sentenceResult()
          mainHandler.post { listener.onSentenceResult(1, blurResult) }
        }

        outputStream?.write(input, 0, input.size) ?: continue
      }
    } catch (e: InterruptedException) {}
    logMessage("RecordSpeechService blurRecognizer finalBlurResult isCancel ${isCancel},${isFinish}")
    if (isFinish && !isCancel) {
      // isInit stays true unless a non-empty chunk got past the marker check, so a session with no
      // audio gets no WAV header.
      if (!isInit) {
        outputStream?.let {
          writeWavHeader(it)
          it.close()
        }
      }
      val blurResult = blurRecognizer.finalResult()
      logMessage("RecordSpeechService blurRecognizer finalBlurResult ${blurResult}")
      mainHandler.post { listener.onFinalResult(1, blurResult) }
      return 1
    }
    return -1
  }

  /**
   * Builds a 44-byte PCM WAV header with every multi-byte field little-endian. For 16000 Hz mono
   * 16-bit, byteRate is 16000 * 2 * 1 = 32000 and block align is 2.
   */
  @Throws(IllegalArgumentException::class)
  private fun createWavHeader(
    sampleRate: Int,
    numOfChannels: Int,
    bitsPerSample: Int,
    audioDataLenInBytes: Int
  ): ByteArray {

    // 参数校验
    if (bitsPerSample != 16 && bitsPerSample != 32) {
      throw IllegalArgumentException("The bitsPerSample is not 16 or 32!")
    }
    if (audioDataLenInBytes < 0) {
      throw IllegalArgumentException("Audio data len could not be negative!")
    }

    // 申请一个字节数据，长度是 44
    val header = ByteArray(44)

    // 使用一个变量，存放文件剩余长度
    val fileTotalSize = 36 + audioDataLenInBytes
    // 获取码率
    // Frame = sampleRate * bitsPerSample / 8 * channels
    val byteRate = sampleRate * (bitsPerSample / 8) * numOfChannels

    // 1-4 存 RIFF
    header[0] = 'R'.toByte()
    header[1] = 'I'.toByte()
    header[2] = 'F'.toByte()
    header[3] = 'F'.toByte()

    // 5-8 存文件大小
    header[4] = (fileTotalSize and 0xFF).toByte()
    // RIFF size is 36 plus the data length, because it excludes the 8 bytes of "RIFF" and this
    // size field. For 32000 data bytes that is 32036 = 0x7D24, stored as 0x24, 0x7D, 0, 0.
    header[5] = ((fileTotalSize shr 8) and 0xFF).toByte()
    header[6] = ((fileTotalSize shr 16) and 0xFF).toByte()
    header[7] = ((fileTotalSize shr 24) and 0xFF).toByte()

    // 9-12 存 WAVE
    header[8] = 'W'.toByte()
    header[9] = 'A'.toByte()
    header[10] = 'V'.toByte()
    header[11] = 'E'.toByte()

    // 13-16 存 ```fmt ```
    header[12] = 'f'.toByte()
    header[13] = 'm'.toByte()
    header[14] = 't'.toByte()
    header[15] = ' '.toByte()

    // 17-20 固定值：16，不知道为什么
    header[16] = 16
    header[17] = 0
    header[18] = 0
    header[19] = 0
    // 21-22 格式类型，1 表示 PCM
    header[20] = 1
    header[21] = 0
    // 23-24 信道，1 是 mono，2 是 stereo
    header[22] = numOfChannels.toByte()
    header[23] = 0
    // 25-28 存储采样率
    header[24] = (sampleRate and 0xff).toByte()
    header[25] = (sampleRate shr 8 and 0xff).toByte()
    header[26] = (sampleRate shr 16 and 0xff).toByte()
    header[27] = (sampleRate shr 24 and 0xff).toByte()

    // 29-32 存储码率
    header[28] = (byteRate and 0xff).toByte()
    header[29] = (byteRate shr 8 and 0xff).toByte()
    header[30] = (byteRate shr 16 and 0xff).toByte()
    header[31] = (byteRate shr 24 and 0xff).toByte()

    // 33-34 存储块对齐
    header[32] = (numOfChannels * (bitsPerSample / 8)).toByte()
    header[33] = 0

    // 35-36 存储采样点位数
    header[34] = bitsPerSample.toByte()
    header[35] = 0

    // 37-40 存 dataChunkID （标识数据区开始了）
    header[36] = 'd'.toByte()
    header[37] = 'a'.toByte()
    header[38] = 't'.toByte()
    header[39] = 'a'.toByte()

    // 41-44 存数据区长度
    header[40] = (audioDataLenInBytes and 0xff).toByte()
    header[41] = (audioDataLenInBytes shr 8 and 0xff).toByte()
    header[42] = (audioDataLenInBytes shr 16 and 0xff).toByte()
    header[43] = (audioDataLenInBytes shr 24 and 0xff).toByte()

    return header
  }

  private fun writeWavHeader(file: RandomAccessFile) {
    // The header is written at offset 0, covering the first 44 bytes of the file. The data length
    // passed is the file's length less those 44 header bytes.
    file.seek(0)
    val fileTotalSize = file.length().toInt()
    file.write(
            createWavHeader(
                    sampleRate = sampleRate,
                    numOfChannels = 1,
                    bitsPerSample = 16,
                    audioDataLenInBytes = fileTotalSize - 44
            )
    )
  }

  private fun logMessage(message: String) {}
}
