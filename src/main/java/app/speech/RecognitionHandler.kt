/*
 * Bridges a speech engine to Dart: loadModel must succeed before start, which builds two
 * recognizers on the loaded model and a SpeechRecognizer that runs on the shared executor. Every
 * engine callback returns through one listener and becomes a channel call under its own name.
 * release only asks the session to stop, so its final results still arrive; dispose then frees the
 * threads, both recognizers, the model and the executor.
 */
package app.speech

import android.content.Context
import engine.Model
import engine.Recognizer
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Holds the model, the executor and the running SpeechRecognizer, and sends each recognition
 * callback to Dart on the plug-in's channel under the callback's own name.
 */
class RecognitionHandler(private val context: Context, private val channel: MethodChannel) {
  /**
   * Two fixed threads with an unbounded queue, handed to each SpeechRecognizer and shut down only
   * in dispose.
   */
  private val executor = ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
  private var model: Model? = null
  private var recognizer: Recognizer? = null
  private var blurRecognizer: Recognizer? = null
  private var speechRecognizer: SpeechRecognizer? = null

  private val listener = object : RecognitionListener {
    override fun onPartialResult(speakId: Int, hypothesis: String?) = send("onPartialResult", speakId, hypothesis)

    override fun onSentenceResult(speakId: Int, hypothesis: String?) = send("onSentenceResult", speakId, hypothesis)

    override fun onFinalResult(speakId: Int, hypothesis: String?) = send("onFinalResult", speakId, hypothesis)

    // Errors carry only the message, which is null when there is no exception or message; volume
    // sends the raw array and timeout sends no argument.
    override fun onError(exception: Exception?) = channel.invokeMethod("onError", exception?.message)

    override fun onVolume(board: DoubleArray) = channel.invokeMethod("onVolume", board)

    override fun onTimeout() = channel.invokeMethod("onTimeout", null)
  }

  /**
   * Partial, sentence and final text all reach Dart as a map of speakId and text.
   */
  private fun send(method: String, speakId: Int, text: String?) =
      channel.invokeMethod(method, mapOf("speakId" to speakId, "text" to text))

  /** Answers true when a model was loaded from path. */
  fun loadModel(path: String?, result: Result) {
    model = try {
      // A null path becomes an empty string. An IOException leaves model null, so Dart gets false
      // and start answers NO_MODEL.
      Model(path ?: "")
    } catch (e: IOException) {
      null
    }
    result.success(model != null)
  }

  /** Starts a session on the microphone; answers whether it started. */
  fun start(grammar: String, savePath: String, waveCount: Int, result: Result) {
    val model = model ?: return result.error("NO_MODEL", "loadModel first", null)
    try {
      // An empty grammar gives an unconstrained recognizer, while the second recognizer is always
      // built without a grammar.
      val recognizer = if (grammar.isEmpty()) Recognizer(model, SAMPLE_RATE) else Recognizer(model, SAMPLE_RATE, grammar)
      val blurRecognizer = Recognizer(model, SAMPLE_RATE)
      this.recognizer = recognizer
      this.blurRecognizer = blurRecognizer
      speechRecognizer = SpeechRecognizer(recognizer, blurRecognizer, SAMPLE_RATE.toInt(), savePath, waveCount, executor)
      result.success(speechRecognizer!!.start(listener))
    } catch (e: IOException) {
      result.error("START_FAILED", e.message, null)
    }
  }

  /** Ends the session; the final results follow. */
  fun release() {
    speechRecognizer?.stop()
  }

  fun dispose() {
    // Threads stop before the recognizers they use are closed, and the recognizers close before
    // the model they were built from.
    speechRecognizer?.releaseThreads()
    recognizer?.close()
    blurRecognizer?.close()
    model?.close()
    executor.shutdown()
  }

  private companion object {
    const val SAMPLE_RATE = 16000f
  }
}
