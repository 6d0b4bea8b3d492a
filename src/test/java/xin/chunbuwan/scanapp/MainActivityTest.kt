/*
 * Tests MainActivity's channels by driving them through Dart under Robolectric: scan feedback
 * clips, the camera handoff, the app's version and installer hand-off, photo preparation, and the
 * hardware scanner's path to Dart. Each test makes a fresh Dart, which launches MainActivity and
 * starts the services it asks for, then sends calls and moves the main looper's clock with idle to
 * reach timed steps. The prefs and players fields give tests a view of the stored pending barcode
 * and of each media player created, in creation order.
 */
package xin.chunbuwan.scanapp

import android.content.Intent
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.ExifInterface
import android.os.Looper
import android.os.Message
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("scanner_events", 0)
    /**
     * Filled only after playableClips has set the create listener, so it must be called before the
     * Dart whose clips it should record.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    /**
     * A 100 ms clip length means that idling 100 ms lets a started clip run to completion.
     */
    private fun playableClips() {
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    private fun feedback(dart: Dart, type: String) = dart.call("chunbuwan/scan_feedback", "playScanFeedback", mapOf("type" to type))

    @Test
    fun scanFeedbackPlaysEachTypesClip() {
        playableClips()
        val dart = Dart()
        // Matched by position with the resource list below, so duplicate plays scan_repeat,
        // intercept scan_blocked, invalid scan_invalid, reminder scan_reminder and success
        // scan_ok.
        for (type in listOf("duplicate", "intercept", "invalid", "reminder", "success")) {
            assertEquals(Reply(null), feedback(dart, type))
            assertEquals(State.STARTED, players.last().state)
            // Lets each clip finish before the next call, so no call here interrupts another.
            idle(100)
        }
        assertEquals(
            listOf(R.raw.scan_repeat, R.raw.scan_blocked, R.raw.scan_invalid, R.raw.scan_reminder, R.raw.scan_ok),
            players.map { it.sourceResId }
        )
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, players[0].audioAttributes.usage)
        assertEquals(AudioAttributes.CONTENT_TYPE_SPEECH, players[0].audioAttributes.contentType)
    }

    @Test
    fun scanFeedbackRanksDecideWhatInterrupts() {
        playableClips()
        val dart = Dart()
        feedback(dart, "intercept")
        assertEquals(Reply(null), feedback(dart, "duplicate"))
        assertEquals(1, players.size)
        feedback(dart, "reminder")
        assertEquals(listOf(State.END, State.STARTED), players.map { it.state })
        // Once the reminder clip has finished, success starts a third player instead of being
        // weighed against a playing clip.
        idle(100)
        assertEquals(State.END, players[1].state)
        feedback(dart, "success")
        assertEquals(R.raw.scan_ok, players[2].sourceResId)
    }

    @Test
    fun scanFeedbackErrors() {
        val dart = Dart()
        // A call with no type argument fails with scan_voice, and a method the channel does not
        // know replies not implemented.
        assertEquals("scan_voice", dart.call("chunbuwan/scan_feedback", "playScanFeedback").errorCode)
        assertTrue(dart.call("chunbuwan/scan_feedback", "stop").notImplemented)
    }

    @Test
    fun cameraHandoffOpensCameraZeroOnlyOnYgff20() {
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val dart = Dart()
        ShadowBuild.setModel("Pixel 7")
        // On any other model the reply comes at once, before the looper runs; on ygff 20 none has
        // come at 199 ms, and true has come by 2,199 ms.
        assertEquals(listOf(Reply(false)), dart.send("chunbuwan/camera_handoff", "prepareCameraHandoff"))
        ShadowBuild.setModel("ygff 20")
        val replies = dart.send("chunbuwan/camera_handoff", "prepareCameraHandoff")
        idle(199)
        assertTrue(replies.isEmpty())
        idle(2_000)
        assertEquals(listOf(Reply(true)), replies)

        // The camera opens only after the 1.5 s fallback replied: it is still closed.
        val late = dart.send("chunbuwan/camera_handoff", "prepareCameraHandoff")
        // Takes the head of the main queue, which this test expects to be the camera's pending
        // open callback, and removes it so the open reaches the activity only after the fallback.
        val opened = ReflectionHelpers.getField<Message>(Looper.getMainLooper().queue, "mMessages")
        val onOpened = opened.callback
        opened.target.removeCallbacks(onOpened)
        // The 1.5 s fallback replies true although the camera has not opened.
        idle(1_500)
        assertEquals(listOf(Reply(true)), late)
        onOpened.run()
        val camera = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice")
        // The late-opened device throws when asked for a request, so it was closed on arrival
        // rather than kept.
        assertThrows(IllegalStateException::class.java) { camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
    }

    @Test
    fun cameraHandoffReportsAFailedOpen() {
        // This test adds no camera, so opening fails; the model is spelled YGFF20 here and ygff 20
        // above, and both count as the handoff model.
        ShadowBuild.setModel("YGFF20")
        assertEquals("CAMERA_HANDOFF_FAILED", Dart().call("chunbuwan/camera_handoff", "prepareCameraHandoff").errorCode)
    }

    @Test
    fun appVersionComesFromTheManifest() {
        val reply = Dart().call("chunbuwan/app_update", "getPackageInfo")
        // The values come from the test build's manifest, with versionCode as a Long.
        assertEquals(mapOf("versionName" to "1.0.0", "versionCode" to 1L, "packageName" to "xin.chunbuwan.scanapp"), reply.value)
    }

    @Test
    fun installApkHandsTheCachedCopyToTheInstaller() {
        val apk = File(app.filesDir, "download.apk").apply { writeBytes(byteArrayOf(80, 75, 3, 4)) }
        // The APK is copied into the cache under a fixed name and the viewer receives it through
        // the file provider, readable with the granted permission.
        assertEquals(Reply(null), Dart().call("chunbuwan/app_update", "installApk", mapOf("path" to apk.path)))
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, "chunbuwan_update.apk").readBytes())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("xin.chunbuwan.scanapp.fileprovider", intent.data!!.authority)
        assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun installApkErrors() {
        val dart = Dart()
        // A blank path is refused before any file work, while a path to no file fails during the
        // install step.
        assertEquals("INVALID_PATH", dart.call("chunbuwan/app_update", "installApk", mapOf("path" to " ")).errorCode)
        val missing = dart.call("chunbuwan/app_update", "installApk", mapOf("path" to "/no/such.apk"))
        assertEquals("INSTALL_FAILED", missing.errorCode)
    }

    private fun preparePhoto(dart: Dart, path: String) = dart.call(
        "chunbuwan/image_tools", "prepareBottomSheetPhoto",
        mapOf("sourcePath" to path, "trackingNo" to "SF 12/3", "maxDimension" to 120)
    )

    @Test
    fun photoIsDownscaledAndRotated() {
        val photo = File(app.filesDir, "photo.jpg")
        ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        // Orientation 6 turns the picture a quarter turn: 400x200 scales to 120x60 for a longest
        // side of 120, then rotates to 60x120.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        val output = File(preparePhoto(Dart(), photo.path).value as String)
        assertEquals(File(app.filesDir, "pending_order_images"), output.parentFile)
        // The space and slash in the tracking number become underscores in the file name.
        assertTrue(output.name.startsWith("bottom_SF_12_3_") && output.name.endsWith(".jpg"))
        val size = ImageIO.read(output)
        assertEquals(60 to 120, size.width to size.height)
    }

    @Test
    fun photoThatIsNoImageIsCopiedAndErrors() {
        val dart = Dart()
        val text = File(app.filesDir, "note.jpg").apply { writeText("not an image") }
        // A file that does not decode is copied unchanged and returned as a success; an empty path
        // and a missing file give the two error codes.
        assertEquals("not an image", File(preparePhoto(dart, text.path).value as String).readText())
        assertEquals("INVALID_PATH", preparePhoto(dart, "").errorCode)
        assertEquals("IMAGE_PREPARE_FAILED", preparePhoto(dart, "/no/such.jpg").errorCode)
    }

    @Test
    fun scannerBroadcastReachesDartOnceAndWakesTheApp() {
        // Creating Dart runs the started service, whose receiver must be registered for the
        // broadcast below to arrive.
        val dart = Dart()
        app.sendBroadcast(Intent(X7WakeScanService.SCAN_ACTION).putExtra(X7WakeScanService.SCAN_EXTRA, " 6912345 "))
        idle(1_000)
        // The spaces are trimmed and Dart hears the code once, and the stored copy is removed
        // afterwards.
        assertEquals(listOf("onBarcode" to "6912345"), dart.received)
        assertFalse(prefs.contains("pending_barcode"))
        val wake = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, wake.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, wake.flags)
        assertTrue(shadowOf(dart.activity).showWhenLocked && shadowOf(dart.activity).turnScreenOn)
    }

    @Test
    fun storedBarcodeIsSentByTheDelayedCheckAndABlankOneStays() {
        // Committed before launch, the barcode is not sent during setup but is sent by 500 ms.
        prefs.edit().putString("pending_barcode", "A1").commit()
        val dart = Dart()
        assertTrue(dart.received.isEmpty())
        idle(500)
        assertEquals(listOf("onBarcode" to "A1"), dart.received)
        app.sendBroadcast(Intent(X7WakeScanService.SCAN_ACTION).putExtra(X7WakeScanService.SCAN_EXTRA, "  "))
        idle(1_000)
        // A blank code reaches Dart neither time and stays stored as it came.
        assertEquals(1, dart.received.size)
        assertEquals("  ", prefs.getString("pending_barcode", null))
    }
}
