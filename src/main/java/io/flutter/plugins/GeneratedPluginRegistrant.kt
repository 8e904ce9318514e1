/*
 * Adds one fresh instance of each app plug-in to the given engine, which then delivers that
 * plug-in's attach and detach callbacks.
 */
package io.flutter.plugins

import app.signature.SignaturePlugin
import app.speech.FlutterRecognitionPlugin
import io.flutter.embedding.engine.FlutterEngine
import phoneauth.ui.PhoneLoginPlugin
import player.PlayerSimplePlugin
import velraro.VelraroPlugin
import zip.ZipPlugin

/**
 * Attaches the app's plug-ins to the engine. FlutterActivity.configureFlutterEngine finds it by
 * name; nothing else registers them.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        // Each engine gets its own instances, so plug-in state is never shared between engines.
        flutterEngine.plugins.add(SignaturePlugin())
        flutterEngine.plugins.add(FlutterRecognitionPlugin())
        flutterEngine.plugins.add(PhoneLoginPlugin())
        flutterEngine.plugins.add(PlayerSimplePlugin())
        flutterEngine.plugins.add(VelraroPlugin())
        flutterEngine.plugins.add(ZipPlugin())
    }
}
