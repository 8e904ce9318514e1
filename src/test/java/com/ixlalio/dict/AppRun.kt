/*
 * Runs the real app as a scripted harness, not an assertion test. Each script line becomes a
 * broadcast, microphone audio, a pause, or a channel call whose JSON argument is reshaped the way
 * Flutter's codec delivers it. The main looper is drained after every line, so replies and
 * app-to-Dart calls print in the order they happen.
 */
package com.ixlalio.dict

import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start: launches the app as Android does, then plays the Dart side from the file named by
 * -Dcalls, a line each: "CHANNEL METHOD JSON", "broadcast ACTION", "mic WAVFILE" or "wait MS".
 * Prints every reply and every call the app makes to Dart.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val dart = Dart.launch()
        dart.onCall = { channel, call -> println("app -> dart: $channel ${call.method} ${show(call.arguments)}") }
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            // A limit of 3 keeps the spaces inside the JSON argument.
            val words = line.split(Regex("\\s+"), 3)
            when (words[0]) {
                "broadcast" -> RuntimeEnvironment.getApplication().sendBroadcast(Intent(words[1]))
                "mic" -> feedMicrophone(File(words[1]).readBytes().drop(44).toByteArray())
                "wait" -> Dart.run(words[1].toLong())
                else -> dart.call(words[0], words[1], words.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) },
                    Reply { println("reply: $line -> ${it.error ?: show(it.value)}") })
            }
            Dart.idle()
        }
    }

    /** JSON as Flutter's codec hands it over: maps, lists, Integer or Long. */
    private fun plain(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
        is JSONArray -> List(json.length()) { plain(json.get(it)) }
        // JSON null becomes Kotlin null; numbers stay as the tokener parsed them.
        JSONObject.NULL -> null
        else -> json
    }

    /**
     * Arrays print their contents, since a DoubleArray's toString shows only its identity.
     */
    private fun show(value: Any?): String = when (value) {
        is DoubleArray -> value.contentToString()
        else -> value.toString()
    }
}
