// Does the Flutter engine's and the Dart app's part for FlutterMsalPlugin under Robolectric, the Android host here:
// attaches the plug-in to the stand-in messenger and an activity, sends it the calls of the file that -Dcalls names
// (default example/calls.json) on the channel flutter_msal, in order, and prints a line a call: the method, then the reply.
//   mvn -B -q test -Dtest=FlutterMsalExample -Dcalls=example/calls.json
package flutter.msal.example

import android.app.Activity
import com.google.gson.Gson
import flutter.msal.FlutterMsalPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlutterMsalExample {
    private class Call(val method: String, val arguments: Map<String, Any?>?)

    @Test
    fun run() {
        val host = FlutterMsalHost()
        val calls = File(System.getProperty("calls", "example/calls.json")).readText()
        Gson().fromJson(calls, Array<Call>::class.java).forEach { println("${it.method} -> ${host.send(it.method, it.arguments)}") }
    }
}

/** The engine's part: creates [FlutterMsalPlugin], attaches it to a messenger and, where there is one, to the activity. */
class FlutterMsalHost(val activity: Activity? = Robolectric.buildActivity(Activity::class.java).setup().get()) {
    private val messenger = BinaryMessenger()
    val binding = FlutterPluginBinding(messenger)
    val plugin = FlutterMsalPlugin().apply {
        onAttachedToEngine(binding)
        activity?.let { onAttachedToActivity(ActivityPluginBinding(it)) }
    }

    /** The Dart app's part: sends a call on flutter_msal; its reply is the success value, "error CODE MESSAGE",
     *  "not implemented" or "no reply". */
    fun send(method: String, arguments: Map<String, Any?>? = null): String {
        var reply = "no reply"
        messenger.send("flutter_msal", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result.toString()
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode $errorMessage"
            }

            override fun notImplemented() {
                reply = "not implemented"
            }
        })
        return reply
    }
}
