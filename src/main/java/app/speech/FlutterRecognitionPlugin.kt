/*
 * Connects the "flutter_recognition" method channel to a RecognitionHandler. Both are created in
 * onAttachedToEngine, which must run before any call arrives because the two fields are lateinit.
 * onMethodCall dispatches each call by its method name and hands the Result either to the handler
 * or answers it directly. onDetachedFromEngine unhooks the channel and disposes of the handler.
 */
package app.speech

import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject

class FlutterRecognitionPlugin : FlutterPlugin, MethodCallHandler {

  private lateinit var recognition: RecognitionHandler

  private lateinit var channel: MethodChannel

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "loadModel" -> recognition.loadModel(call.arguments as String?, result)
      "recognitionMic" -> {
        // The arguments must be a JSON string. optString and optInt give "" and 0 for missing
        // keys.
        val arguments = call.arguments as? String ?: return
        val jsonArguments = JSONObject(arguments)
        recognition.start(
                grammar = jsonArguments.optString("grammar"),
                savePath = jsonArguments.optString("savePath"),
                waveCount = jsonArguments.optInt("waveCount"),
                result = result
        )
      }
      "recognitionFile" -> {
        // Replies true without doing any recognition.
        result.success(true)
      }
      "release" -> {
        recognition.release()
        result.success(true)
      }
      "dispose" -> {
        recognition.dispose()
        result.success(true)
      }
      else -> result.notImplemented()
    }
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_recognition")
    channel.setMethodCallHandler(this)
    val context = flutterPluginBinding.applicationContext
    recognition = RecognitionHandler(context, channel)
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    recognition.dispose()
  }
}
