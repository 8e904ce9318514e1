// Stand-in for the Flutter engine: the plug-in interface and what it is attached with.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val flutterAssets: FlutterAssets
    )

    fun interface FlutterAssets {
        fun getAssetFilePathByName(assetFileName: String): String
    }
}
