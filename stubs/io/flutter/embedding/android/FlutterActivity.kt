// Stand-in for the Flutter engine: an activity that makes the engine and registers the plug-ins.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    /** Registers the app's generated plug-in registrant, found by name as Flutter does. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // A missing registrant throws here; Flutter catches that and only logs it.
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getDeclaredMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, flutterEngine)
    }
}
