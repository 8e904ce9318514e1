// Stand-in for the offline speech engine: it hears one word per stretch of sound in 16-bit PCM,
// taken in turn from the grammar (a JSON array of words) or "[unk]" without one, and gives its
// results as the engine's JSON: {"partial": …} and {"text": …}.
package engine

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.sqrt

class Recognizer(model: Model, sampleRate: Float, grammar: String? = null) : AutoCloseable {
    private val vocabulary = grammar?.let { JSONArray(it) }?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
    private val words = ArrayList<String>()
    private var sentenceStart = 0
    private var inSound = false

    /** Takes n bytes of audio; true when a stretch of sound has ended in quiet. */
    fun accept(data: ByteArray, n: Int): Boolean {
        var sum = 0.0
        for (i in 0 until n / 2) {
            val sample = (data[2 * i + 1].toInt() shl 8) or (data[2 * i].toInt() and 0xFF)
            sum += sample.toDouble() * sample
        }
        val loud = n >= 2 && sqrt(sum / (n / 2)) >= LOUDNESS
        if (loud || !inSound) {
            inSound = inSound || loud
            return false
        }
        inSound = false
        words.add(nextWord())
        return true
    }

    private fun nextWord() = if (vocabulary.isEmpty()) "[unk]" else vocabulary[words.size % vocabulary.size]

    private fun heard(from: Int) = (words.drop(from) + if (inSound) listOf(nextWord()) else emptyList()).joinToString(" ")

    fun partialResult(): String = JSONObject().put("partial", heard(sentenceStart)).toString()

    /** The words since the last sentence. */
    fun sentenceResult(): String = JSONObject().put("text", words.drop(sentenceStart).joinToString(" ")).toString()
        .also { sentenceStart = words.size }

    /** All the words heard since the start or the last reset. */
    fun finalResult(): String = JSONObject().put("text", heard(0)).toString()

    fun reset() {
        words.clear()
        sentenceStart = 0
        inSound = false
    }

    override fun close() {}

    private companion object {
        /** RMS of a chunk, in 16-bit sample units, from which it counts as sound. */
        const val LOUDNESS = 500.0
    }
}
