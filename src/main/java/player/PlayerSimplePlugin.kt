package player

import android.content.res.AssetManager

import androidx.annotation.NonNull

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class PlayerSimplePlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
  private lateinit var player: ExoPlayerWrapper
  private lateinit var flutterAssets: FlutterPlugin.FlutterAssets
  private lateinit var assets: AssetManager

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "play") {
      // A null or non-string argument makes this cast throw.
      var uri = call.arguments as String

      // Resolve a Flutter asset key to its path inside the app's assets
      if (uri.startsWith("flutter_assets://")) {
        val asset = uri.replace("flutter_assets://", "")
        uri = "asset:///" + flutterAssets.getAssetFilePathByName(asset)
      }

      player.play(uri, result)

    } else if (call.method == "stop") {
      player.stop()
      result.success(true)
    } else {
      result.notImplemented()
    }
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "player_simple")
    channel.setMethodCallHandler(this)

    player = ExoPlayerWrapper(flutterPluginBinding.applicationContext)
    assets = flutterPluginBinding.applicationContext.assets
    flutterAssets = flutterPluginBinding.flutterAssets
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
