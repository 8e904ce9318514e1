// Stand-in for the Flutter engine: holds the Dart executor and attaches plug-ins.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(context.applicationContext)

    /**
     * Its add attaches again even a plug-in class already added, which Flutter skips.
     */
    inner class Plugins(private val applicationContext: Context) {
        /** Attaches the plug-in; Flutter's assets lie under "flutter_assets/" in the app's assets. */
        fun add(plugin: FlutterPlugin) = plugin.onAttachedToEngine(
            FlutterPlugin.FlutterPluginBinding(applicationContext, dartExecutor.binaryMessenger) { "flutter_assets/$it" })
    }
}
