/*
 * Connects the plugin to the Flutter engine and keeps the channel handler's activity in step with
 * the host activity's lifecycle. The handler is created and registered on the "flutter_msal"
 * channel in onAttachedToEngine, so the activity callbacks depend on that having run first,
 * because reading an unset lateinit field throws.
 */
package flutter.msal

import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

/** FlutterMsalPlugin */
class FlutterMsalPlugin : FlutterPlugin, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var methodHandler: MsalMethodHandler

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        methodHandler.activity = binding.activity
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_msal")
        methodHandler = MsalMethodHandler()
        channel.setMethodCallHandler(methodHandler)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        // Only unregisters the handler from the channel; the handler object and any MSAL client it
        // holds stay in the field.
        channel.setMethodCallHandler(null)
    }

    override fun onDetachedFromActivity() {
        methodHandler.activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The activity is cleared during a configuration change and set again on reattach, so
        // handler paths that check the activity reply with an error in between.
        methodHandler.activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        methodHandler.activity = binding.activity
    }
}
