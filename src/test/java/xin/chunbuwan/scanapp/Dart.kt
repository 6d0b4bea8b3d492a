package xin.chunbuwan.scanapp

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, moving its clock on by the given time. */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** One reply to a call from Dart. */
data class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null, val notImplemented: Boolean = false) {
    override fun toString() = when {
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "success: $value"
    }
}

/**
 * Plays the host's part for MainActivity under Robolectric: launches it as Android does, runs the
 * services it starts, and plays Dart on its engine's messenger.
 */
class Dart {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    /** Each call the Android side made to Dart, as method and arguments. */
    val received = mutableListOf<Pair<String, Any?>>()

    init {
        messenger.dart = { _, method, arguments -> received += method to arguments }
        runStartedServices()
    }

    /** Creates and starts the service each time MainActivity asks for it, as Android would. */
    fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            Robolectric.buildService(X7WakeScanService::class.java, intent).create().startCommand(0, 1)
        }
    }

    /** Sends a call and returns its replies so far, without running the looper. */
    fun send(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): List<Reply> {
        val replies = mutableListOf<Reply>()
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { replies += Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += Reply(null, errorCode, errorMessage) }
            override fun notImplemented() { replies += Reply(null, notImplemented = true) }
        })
        return replies
    }

    /** Sends a call and runs the main looper, with its clock, until the reply comes. */
    fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val replies = send(channel, method, arguments)
        repeat(1000) {
            if (replies.isNotEmpty()) return replies[0]
            idle(10)
            Thread.sleep(5)
        }
        throw AssertionError("no reply to $method")
    }
}
