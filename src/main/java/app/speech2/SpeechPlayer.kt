/*
 * Speaks text through Android's TextToSpeech and reports the outcome to a Flutter MethodChannel
 * result. The first speak call only creates the engine. Its init callback installs a progress
 * listener and calls speak again with the same arguments, so the real work happens on that second
 * pass. Each request increments requestId and tags its utterance "tts_<id>". Listener callbacks
 * compare against that tag, so only the latest request completes the stored callback. finish
 * clears the callback after answering, so a repeated finish does nothing.
 */
package app.speech2

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.ixlalio.dict.MainActivity
import java.util.Locale
import io.flutter.plugin.common.MethodChannel

class SpeechPlayer(
        private val context: Context,
) {
    private var tts: TextToSpeech? = null
    private var callback: MethodChannel.Result? = null
    /**
     * The listener reads this value when a callback arrives, so utterances from older requests no
     * longer match and are ignored.
     */
    var requestId = 0

    fun speak(
            mainActivity: MainActivity,
            content: String = "",
            callback: MethodChannel.Result? = null,
    ) {
        if (tts == null) {
            tts = TextToSpeech(mainActivity) {
                if (it == TextToSpeech.SUCCESS) {
                    // Only the utterance of the latest request reports back.
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(s: String?) = Unit
                        override fun onDone(s: String?) {
                            // Progress callbacks arrive off the main thread. Flutter results must
                            // be answered on the UI thread, so the id check and finish are posted
                            // there.
                            mainActivity.runOnUiThread {
                                if (s == "tts_$requestId") {
                                    finish(true)
                                }
                            }
                        }

                        override fun onError(s: String?) {
                            mainActivity.runOnUiThread {
                                if (s == "tts_$requestId") {
                                    finish(false)
                                }
                            }
                        }

                        // A stopped utterance of the current request is routed to onDone, so
                        // stopping completes the request with true.
                        override fun onStop(utteranceId: String?, interrupted: Boolean) {
                            super.onStop(utteranceId, interrupted)

                            if (utteranceId == "tts_$requestId") {
                                onDone(utteranceId)
                            }
                        }
                    })
                    // The request that created the engine is spoken once the engine is ready.
                    speak(mainActivity, content, callback)
                } else {
                    // On init failure the caller is answered directly, because this.callback has
                    // not been assigned yet.
                    callback?.success(false)
                }
            }
            return
        }
        // Any request still pending is answered with false before this one takes over the callback
        // slot.
        finish(false)
        requestId++
        this.callback = callback
        if (tts?.availableLanguages.isNullOrEmpty()) {
            finish(false)
            return
        }
        // The fallback order is US English, then plain English, then whatever language the
        // engine's set yields first.
        var useLocale = findSupportedLocale(Locale.US)

        if (useLocale == null) {
            useLocale = findSupportedLocale(Locale.ENGLISH)
        }
        if (useLocale == null) {
            useLocale = tts?.availableLanguages?.first()
        }

        tts?.setLanguage(useLocale)
        tts?.setPitch(1f)
        tts?.setSpeechRate(0.8f)
        val speakResult = tts?.speak(content, TextToSpeech.QUEUE_FLUSH, null, "tts_$requestId")

        // A non-SUCCESS return, or a missing engine, fails the request at once instead of waiting
        // for the listener.
        if (speakResult == null || speakResult != TextToSpeech.SUCCESS) {
            finish(false)
        }
    }

    fun finish(success: Boolean) {
        callback?.success(success)
        callback = null
    }

    fun stop() {
        // Interrupting an utterance in progress leads to onStop, which finishes the current
        // request as a success.
        tts?.stop()
    }

    /**
     * Matches by exact Locale equality, so en_US is not found when only en is available. With no
     * engine the set is empty and the result is null.
     */
    fun findSupportedLocale(locale: Locale): Locale? =
            if ((tts?.availableLanguages ?: mutableSetOf()).indexOf(locale) == -1) {
                null
            } else {
                locale
            }
}
