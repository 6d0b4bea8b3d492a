package xin.chunbuwan.scanapp

import android.content.Intent
import android.hardware.camera2.CameraManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import kotlin.system.exitProcess

/**
 * The start: runs MainActivity under Robolectric and plays Dart and the devices from stdin.
 * `<channel> <method> [key=value ...]` calls a method (whole numbers pass as Int, values may hold
 * spaces), `model <name>` sets Build.MODEL, `scan <code>` sends the X7 scanner's broadcast.
 */
@RunWith(RobolectricTestRunner::class)
class Console {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The host has no audio: each clip reports a short length and plays to completion.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(150, 0) }
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val dart = Dart()
        println("MainActivity is up; type a call, `model <name>` or `scan <code>`")
        for (line in System.`in`.bufferedReader().lineSequence()) {
            val command = line.trim()
            val name = command.substringBefore(' ')
            val rest = command.substringAfter(' ', "").trim()
            try {
                when (name) {
                    "" -> {}
                    "model" -> ShadowBuild.setModel(rest)
                    "scan" -> app.sendBroadcast(
                        Intent(X7WakeScanService.SCAN_ACTION).putExtra(X7WakeScanService.SCAN_EXTRA, rest)
                    )
                    else -> {
                        val arguments = rest.substringAfter(' ', "").split(Regex("\\s+(?=\\w+=)"))
                            .filter { it.contains('=') }
                            .associate { it.substringBefore('=') to it.substringAfter('=').let { v -> v.toIntOrNull() ?: v } }
                        println(dart.call(name, rest.substringBefore(' '), arguments))
                    }
                }
            } catch (error: Exception) {
                println("failed: $error")
            }
            idle(10)
            dart.runStartedServices()
            dart.received.forEach { (method, arguments) -> println("to Dart: $method $arguments") }
            dart.received.clear()
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                println("started: $intent data=${intent.data}")
            }
        }
    }
}

fun main() {
    val result = JUnitCore().run(Console::class.java)
    result.failures.forEach { println(it.trace) }
    // Robolectric's looper thread would keep the JVM alive after the last line.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
