/*
 * Tests speech under Robolectric. A full microphone session is driven through the
 * flutter_recognition channel down to the saved WAV. SpeechRecognizer's timeout and long sessions
 * are tested directly, and SpeechPlayer's text-to-speech replies are checked. Audio comes from
 * feedMicrophone, which serves synthetic PCM and then zeros, and Dart.run advances both the main
 * looper and real time, so the recognizer threads get to work. A TextToSpeech shadow reports a
 * language only after its companion flag is set, which lets a test choose when the engine becomes
 * usable.
 */
package app.speech

import android.speech.tts.TextToSpeech
import app.speech2.SpeechPlayer
import com.ixlalio.dict.Dart
import com.ixlalio.dict.Reply
import com.ixlalio.dict.feedMicrophone
import engine.Model
import engine.Recognizer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.Collections
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.sin

/** A host whose speech engine has a language once it is ready. */
@Implements(TextToSpeech::class)
class ShadowTextToSpeechWithLanguage : ShadowTextToSpeech() {
    /**
     * Answers only the UK locale once ready, and an empty set before that.
     */
    @Implementation
    fun getAvailableLanguages(): Set<Locale> = if (ready) setOf(Locale.UK) else emptySet()

    /**
     * Shared by every instance, so a test must set it before speaking and flip it before
     * delivering onInit.
     */
    companion object { var ready = false }
}

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    /** 16-bit PCM: a tone of ms, or faint noise where amplitude is small. */
    private fun pcm(ms: Int, amplitude: Double) = ByteBuffer.allocate(ms * 32).order(ByteOrder.LITTLE_ENDIAN).apply {
        // There are 16 samples per ms at 16 kHz, and each sample takes 2 bytes, which matches the
        // ms * 32 bytes allocated. Above amplitude 100 the sample is a sine with a period of about
        // 25 samples (about 637 Hz). Otherwise it is random noise within plus or minus
        // amplitude/2, so 100.0 stays within ±50.
        repeat(ms * 16) { putShort((amplitude * (if (amplitude > 100) sin(it / 4.0) else Math.random() - 0.5)).toInt().toShort()) }
    }.array()

    /**
     * Hypotheses arrive as JSON text inside the map's text entry, so the key is read from the
     * parsed object.
     */
    private fun json(arguments: Any?, key: String) = JSONObject((arguments as Map<*, *>)["text"] as String).getString(key)

    @Test
    fun recognitionFromTheMicrophoneToTheSavedWav() {
        val dart = Dart.launch()
        val wav = File(Files.createTempDirectory("rec").toFile(), "rec.wav")
        // The grammar is itself a JSON array string escaped inside the arguments. waveCount 20 is
        // checked again against the onVolume array size.
        val start = "{\"grammar\": \"[\\\"hello\\\", \\\"world\\\"]\", \"savePath\": \"${wav.path}\", \"waveCount\": 20}"
        // Before any model is loaded, start is refused with NO_MODEL.
        assertEquals("NO_MODEL", dart.call("flutter_recognition", "recognitionMic", start).error)
        assertEquals(false, dart.call("flutter_recognition", "loadModel", "/no/model").value)
        // The test engine accepts an empty directory as a model.
        assertEquals(true, dart.call("flutter_recognition", "loadModel", Files.createTempDirectory("model").toString()).value)

        // 400 + 300 + 400 + 300 ms is 1400 ms of audio, which is 22400 samples; the quiet parts
        // are noise, not zeros.
        feedMicrophone(pcm(400, 20000.0) + pcm(300, 100.0) + pcm(400, 20000.0) + pcm(300, 100.0))
        assertEquals(true, dart.call("flutter_recognition", "recognitionMic", start).value)
        Dart.run(1000)
        // The first second lets the session consume the audio. After release, 300 ms more lets the
        // final results arrive.
        assertEquals(true, dart.call("flutter_recognition", "release").value)
        Dart.run(300)
        val calls = dart.received("flutter_recognition")
        assertTrue(calls.any { it.method == "onPartialResult" && json(it.arguments, "partial") == "hello" })
        // Each volume update carries waveCount values.
        assertEquals(20, (calls.first { it.method == "onVolume" }.arguments as DoubleArray).size)
        fun texts(method: String) = calls.filter { it.method == method }
            .groupBy({ (it.arguments as Map<*, *>)["speakId"] }, { json(it.arguments, "text") })
        // Sentences are grouped by speakId, and each session's list keeps its arrival order.
        assertEquals(mapOf(0 to listOf("hello", "world"), 1 to listOf("[unk]", "[unk]")), texts("onSentenceResult"))
        assertEquals(mapOf(0 to listOf("hello world"), 1 to listOf("[unk] [unk]")), texts("onFinalResult"))

        val header = ByteBuffer.wrap(wav.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        // These are the standard 44-byte RIFF header fields: RIFF size is length - 8, fmt size 16,
        // PCM format 1, mono, 16000 Hz, byte rate 16000 * 2 = 32000, block align 2, 16 bits, and
        // data size is length - 44.
        assertEquals(listOf(wav.length().toInt() - 8, 16, 1, 1, 16000, 32000, 2, 16, wav.length().toInt() - 44),
            listOf(header.getInt(4), header.getInt(16), header.getShort(20).toInt(), header.getShort(22).toInt(), header.getInt(24),
                header.getInt(28), header.getShort(32).toInt(), header.getShort(34).toInt(), header.getInt(40)))
        // Every fed sample is saved (22400 × 2 bytes), but none of the zeros served afterwards.
        assertEquals(44 + 22400 * 2, wav.length().toInt())

        assertEquals(true, dart.call("flutter_recognition", "dispose").value)
        // Even after dispose, recognitionFile with empty arguments still answers true.
        assertEquals(true, dart.call("flutter_recognition", "recognitionFile", "{}").value)
    }

    @Test
    fun aTimeoutEndsTheSessionAndItsWavWhileALongOneRunsUntilStopped() {
        val model = Model(Files.createTempDirectory("model").toString())
        val events = Collections.synchronizedList(mutableListOf<String>())
        val listener = object : RecognitionListener {
            override fun onPartialResult(speakId: Int, hypothesis: String?) {}
            override fun onSentenceResult(speakId: Int, hypothesis: String?) {}
            override fun onFinalResult(speakId: Int, hypothesis: String?) { events += "final $speakId" }
            override fun onError(exception: Exception?) {}
            override fun onVolume(board: DoubleArray) {}
            override fun onTimeout() { events += "timeout" }
        }
        // This matches the handler's executor: two fixed threads and an unbounded queue.
        val executor = ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
        fun recognizer(savePath: String) =
            SpeechRecognizer(Recognizer(model, 16000f), Recognizer(model, 16000f), 16000, savePath, 0, executor)

        // 300 ms is six reads of 800 samples: five of tone are saved, the silent sixth is skipped.
        val wav = File(Files.createTempDirectory("rec").toFile(), "rec.wav")
        feedMicrophone(pcm(250, 20000.0))
        // The session has a 300 ms timeout. The tone lasts 250 ms, which is 4000 samples or five
        // reads of 800, and a sixth read of zeros follows.
        assertTrue(recognizer(wav.path).startRecognition(listener, 300))
        Dart.run(500)
        // Compared as a set because the timeout and the final result come from different threads;
        // only speakId 1 reports a final.
        assertEquals(setOf("timeout", "final 1"), events.toSet())
        // Five reads × 800 samples × 2 bytes gives 8000 data bytes after the header.
        assertEquals(44 + 8000, wav.length().toInt())
        assertEquals(8000, ByteBuffer.wrap(wav.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN).getInt(40))

        // Three minutes at 16 kHz is 2,880,000 samples; the session runs until it is stopped.
        events.clear()
        feedMicrophone(pcm(100, 20000.0))
        // An empty savePath writes no WAV.
        val long = recognizer("")
        // A 180,000 ms timeout cannot fire within 200 ms, so only requestStop ends this session.
        assertTrue(long.startRecognition(listener, 180_000))
        Dart.run(200)
        assertTrue(long.requestStop())
        Dart.run(200)
        // A list, not a set: exactly one event arrives, and no timeout is reported.
        assertEquals(listOf("final 2"), events)
    }

    @Test
    fun speakFailsWithoutALanguage() {
        val activity = Dart.launch().activity
        val reply = Reply()
        SpeechPlayer(activity).speak(activity, "hello", reply)
        // Initialisation succeeds only when the test delivers it by hand. Without a language, the
        // reply is false.
        Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(false, reply.value)
    }

    @Test
    @Config(shadows = [ShadowTextToSpeechWithLanguage::class])
    fun theFirstRequestIsSpokenOnceTheEngineIsReady() {
        val activity = Dart.launch().activity
        val reply = Reply()
        ShadowTextToSpeechWithLanguage.ready = false
        SpeechPlayer(activity).speak(activity, "hello", reply)
        // The engine has not initialised yet, so the request waits and the reply stays open.
        Dart.idle()
        assertFalse(reply.answered)
        val tts = Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())
        ShadowTextToSpeechWithLanguage.ready = true
        // Once a language is available, init speaks the queued text in that locale.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("hello", tts.lastSpokenText)
        assertEquals(Locale.UK, tts.currentLanguage)
        // The reply waits for the utterance to finish.
        assertFalse(reply.answered)
        // The first request is identified as tts_1, and its completion answers true.
        tts.utteranceProgressListener.onDone("tts_1")
        Dart.idle()
        assertEquals(true, reply.value)
    }
}
