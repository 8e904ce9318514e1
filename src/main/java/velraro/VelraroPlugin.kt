/*
 * Connects native Android code to Dart over the "plugin_velraro" method channel. Both registration
 * paths, the registrar and engine attachment, run setup, which builds the channel, keeps the
 * application context and installs a new plugin instance as the call handler. The channel and
 * context sit in the companion object, so every instance shares them, and notifyDictUpgrade must
 * come after setup.
 */
package velraro

import android.content.Context
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class VelraroPlugin: FlutterPlugin, MethodCallHandler {

  companion object {
    private lateinit var channel: MethodChannel

    private var appContext: Context? = null

    fun notifyDictUpgrade(oldDictNotUpgrade: Int, curDictHasUpgrade: Int, unknownDictUpgrade: Int) {
      // The three counts reach Dart as one list in parameter order; before setup, reading the
      // lateinit channel throws UninitializedPropertyAccessException.
      channel.invokeMethod("checkDictUpgrade", listOf(oldDictNotUpgrade, curDictHasUpgrade, unknownDictUpgrade))
    }

    /** Plugin registration. */
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      setup(registrar.activeContext(), registrar.messenger())
    }

    fun setup(context: Context, messenger: BinaryMessenger) {
      // Each setup replaces the shared channel, so later notifications use the latest messenger.
      channel = MethodChannel(messenger, "plugin_velraro")
      appContext = context.applicationContext
      channel.setMethodCallHandler(VelraroPlugin())
    }
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    val context = flutterPluginBinding.applicationContext
    val binaryMessenger = flutterPluginBinding.binaryMessenger
    setup(context, binaryMessenger)
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(
    @NonNull call: MethodCall,
    @NonNull result: Result
  ) {
    // Calls coming from Dart are not handled.
  }
}
