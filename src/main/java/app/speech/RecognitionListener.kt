/*
 * Callbacks that a recognition session posts: partial, sentence and final text, errors, volume
 * levels and timeout.
 */
package app.speech

interface RecognitionListener {

  fun onPartialResult(speakId: Int, hypothesis: String?)

  fun onSentenceResult(speakId: Int, hypothesis: String?)

  fun onFinalResult(speakId: Int, hypothesis: String?)

  fun onError(exception: Exception?)

  fun onVolume(board: DoubleArray)

  fun onTimeout()
}
