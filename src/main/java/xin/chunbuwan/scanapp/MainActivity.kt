/*
 * Connects a Flutter UI to Android features over five method channels: scan sound feedback, a
 * brief open and release of the camera on one device model, app version info and APK install,
 * photo downscaling, and delivery of hardware barcodes. A hardware barcode is stored in shared
 * preferences under pending_barcode. A broadcast, or a delayed check after engine setup, reads it,
 * clears it and sends it to Dart as onBarcode. Photo work runs on one background thread and
 * replies on the main thread through the shared Handler. Only one feedback MediaPlayer exists at a
 * time, and its priority decides whether a new sound may interrupt it.
 */
package xin.chunbuwan.scanapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.ExifInterface
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    private val feedbackChannel = "chunbuwan/scan_feedback"
    private val cameraHandoffChannel = "chunbuwan/camera_handoff"
    private val updateChannel = "chunbuwan/app_update"
    private val hardwareScanChannel = "chunbuwan/hardware_scan"
    private val imageToolsChannel = "chunbuwan/image_tools"
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so photo requests run one after another in arrival order.
     */
    private val imageExecutor = Executors.newSingleThreadExecutor()
    /**
     * Stays null until configureFlutterEngine creates it, and emitPendingBarcode sends on whatever
     * it holds at that moment.
     */
    private var hardwareScanChannelInstance: MethodChannel? = null
    /**
     * The player currently playing, or null when idle. scanVoicePriority below only matters while
     * this is non-null.
     */
    private var scanVoice: MediaPlayer? = null
    private var scanVoicePriority = 0

    /**
     * The intent's extras are never read. The broadcast only triggers a fresh read of the stored
     * barcode.
     */
    private val hardwareScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            emitPendingBarcode()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The lock-screen and wake flags are applied before super.onCreate. API 27 and later use
        // the activity methods, while older versions use window flags, which also dismiss the
        // keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }
        super.onCreate(savedInstanceState)
        X7WakeScanService.notify(this)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Created before the receiver is registered and before the delayed check, so both have a
        // channel to send on.
        hardwareScanChannelInstance = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, hardwareScanChannel)
        registerReceiver(hardwareScanReceiver, IntentFilter("xin.chunbuwan.scanapp.HARDWARE_SCAN"))
        // Picks up a barcode that was stored before the receiver existed, because no broadcast
        // would trigger that read later.
        handler.postDelayed({ emitPendingBarcode() }, 500)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, feedbackChannel)
            .setMethodCallHandler { call, result ->
                if (call.method == "playScanFeedback") {
                    // A missing type falls back to "success", which plays the default clip.
                    val type = call.argument<String>("type") ?: "success"
                    try {
                        playScanFeedback(type)
                        result.success(null)
                    } catch (_: Exception) {
                        result.error("scan_voice", "Unable to play scan feedback", null)
                    }
                } else {
                    result.notImplemented()
                }
            }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, cameraHandoffChannel)
            .setMethodCallHandler { call, result ->
                if (call.method == "prepareCameraHandoff") {
                    // The Result is handed over because the reply comes later from camera
                    // callbacks or timers.
                    prepareCameraHandoff(result)
                } else {
                    result.notImplemented()
                }
            }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, updateChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getPackageInfo" -> result.success(getPackageInfoMap())
                    "installApk" -> {
                        val path = call.argument<String>("path")
                        if (path.isNullOrBlank()) {
                            result.error("INVALID_PATH", "安装包路径为空", null)
                            return@setMethodCallHandler
                        }
                        try {
                            installApk(path)
                            result.success(null)
                        } catch (error: Exception) {
                            result.error("INSTALL_FAILED", error.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, imageToolsChannel)
            .setMethodCallHandler { call, result ->
                if (call.method == "prepareBottomSheetPhoto") {
                    val sourcePath = call.argument<String>("sourcePath")
                    val trackingNo = call.argument<String>("trackingNo") ?: "order"
                    // Defaults are 1800 px and quality 82. Quality is clamped, so 30 becomes 50
                    // and 100 becomes 95. maxDimension is passed through unchanged.
                    val maxDimension = call.argument<Int>("maxDimension") ?: 1800
                    val quality = (call.argument<Int>("quality") ?: 82).coerceIn(50, 95)
                    if (sourcePath.isNullOrBlank()) {
                        result.error("INVALID_PATH", "图片路径为空", null)
                        return@setMethodCallHandler
                    }
                    // Decoding runs off the main thread. Both outcomes are posted back through
                    // handler so the Result is answered on the main looper.
                    imageExecutor.execute {
                        try {
                            val output = prepareBottomSheetPhotoFile(
                                sourcePath,
                                trackingNo,
                                maxDimension,
                                quality
                            )
                            handler.post { result.success(output.absolutePath) }
                        } catch (error: Exception) {
                            handler.post { result.error("IMAGE_PREPARE_FAILED", error.message, null) }
                        }
                    }
                } else {
                    result.notImplemented()
                }
            }
    }

    /**
     * The value is removed before sending, so a barcode read by both the broadcast and the delayed
     * check is sent only once. A value that is blank after trimming stays stored and is not sent.
     */
    private fun emitPendingBarcode() {
        val prefs = getSharedPreferences("scanner_events", MODE_PRIVATE)
        val value = prefs.getString("pending_barcode", null)?.trim()
        if (!value.isNullOrEmpty()) {
            prefs.edit().remove("pending_barcode").apply()
            hardwareScanChannelInstance?.invokeMethod("onBarcode", value)
        }
    }

    private fun prepareCameraHandoff(result: MethodChannel.Result) {
        // Spaces are stripped and case is ignored, so "ygff 20" matches. Every other model gets
        // false at once.
        val model = Build.MODEL.replace(" ", "")
        if (!model.equals("YGFF20", ignoreCase = true)) {
            result.success(false)
            return
        }
        val manager = getSystemService(CAMERA_SERVICE) as CameraManager
        // Local state shared by the callbacks and timers below. All of them run on handler's main
        // looper, so the flags are read and written on one thread.
        var openedCamera: CameraDevice? = null
        var releaseScheduled = false
        var replied = false

        // The two flags guarantee that only one release is scheduled and the Result is answered
        // once. Example: onOpened at 300 ms schedules the reply for 500 ms, and the 1.5 s fallback
        // then finds releaseScheduled set and does nothing.
        fun completeAfterReleaseDelay(delayMillis: Long) {
            if (releaseScheduled || replied) return
            releaseScheduled = true
            handler.postDelayed({
                if (replied) return@postDelayed
                replied = true
                // Only non-null if onOpened ran. The disconnect and error paths close their camera
                // themselves.
                openedCamera?.close()
                result.success(true)
            }, delayMillis)
        }

        try {
            // 短暂打开相机 "0"，关闭后再回复；1.5 秒内未安排释放则立即释放。
            manager.openCamera("0", object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    openedCamera = camera
                    if (replied) camera.close()
                    completeAfterReleaseDelay(200)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    completeAfterReleaseDelay(200)
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    completeAfterReleaseDelay(200)
                }
            }, handler)
            // If no callback arrived within 1.5 s, this replies true with no delay. openedCamera
            // is still null here, so nothing is closed; a camera opened later closes in onOpened.
            handler.postDelayed({
                if (!replied && !releaseScheduled) {
                    completeAfterReleaseDelay(0)
                }
            }, 1_500)
        } catch (error: Exception) {
            if (!replied) {
                replied = true
                result.error("CAMERA_HANDOFF_FAILED", error.message, null)
            }
        }
    }

    private fun getPackageInfoMap(): Map<String, Any> {
        val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        // Both branches produce a Long, so Dart always receives the same type. longVersionCode
        // also includes the major version bits.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        // A null versionName is sent as an empty string.
        return mapOf(
            "versionName" to (packageInfo.versionName ?: ""),
            "versionCode" to versionCode,
            "packageName" to packageName
        )
    }

    private fun installApk(path: String) {
        val sourceFile = File(path)
        if (!sourceFile.exists()) {
            throw IllegalArgumentException("安装包不存在")
        }

        // The APK is copied into cacheDir under one fixed name, replacing any earlier copy, and
        // only that copy is shared through FileProvider.
        val cacheFile = File(cacheDir, "chunbuwan_update.apk")
        FileInputStream(sourceFile).use { input ->
            FileOutputStream(cacheFile).use { output ->
                input.copyTo(output)
            }
        }

        val apkUri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            cacheFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK starts the
            // installer in its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    private fun playScanFeedback(type: String) {
        // intercept and reminder rank 2, duplicate and invalid rank 1, and everything else ranks
        // 0.
        val priority = when (type) {
            "intercept", "reminder" -> 2
            "duplicate", "invalid" -> 1
            else -> 0
        }
        // Example: while a duplicate clip (rank 1) plays, a success request (rank 0) is skipped
        // silently and Dart still receives success. An intercept request (rank 2) or another
        // rank-1 request replaces the clip.
        if (scanVoice != null && priority < scanVoicePriority) return
        val resId = when (type) {
            "duplicate" -> R.raw.scan_repeat
            "intercept" -> R.raw.scan_blocked
            "invalid" -> R.raw.scan_invalid
            "reminder" -> R.raw.scan_reminder
            else -> R.raw.scan_ok
        }
        // The old player is released before the new one is created, so two clips never overlap.
        scanVoice?.release()
        scanVoice = null
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val player = MediaPlayer.create(this, resId, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE)
            ?: throw IllegalStateException("Scan voice clip unavailable")
        scanVoice = player
        scanVoicePriority = priority
        // Both listeners route through releaseScanVoice. Returning true from the error listener
        // marks the error as handled, so the completion listener is not called as well.
        player.setOnCompletionListener { releaseScanVoice(it) }
        player.setOnErrorListener { released, _, _ ->
            releaseScanVoice(released)
            true
        }
        try {
            // If start throws, the player is released and the error is rethrown, so the channel
            // reports scan_voice.
            player.start()
        } catch (error: Exception) {
            releaseScanVoice(player)
            throw error
        }
    }

    private fun releaseScanVoice(player: MediaPlayer) {
        // The identity check stops a callback from an older player from clearing or releasing a
        // newer one.
        if (scanVoice === player) {
            scanVoice = null
            player.release()
        }
    }

    /**
     * Always returns a file in pending_order_images. When the photo cannot be decoded, transformed
     * or compressed, the file is a byte copy of the source.
     */
    private fun prepareBottomSheetPhotoFile(
        sourcePath: String,
        trackingNo: String,
        maxDimension: Int,
        quality: Int
    ): File {
        val sourceFile = File(sourcePath)
        if (!sourceFile.exists() || sourceFile.length() <= 0L) {
            throw IllegalArgumentException("原图文件不存在")
        }

        val imageDir = File(filesDir, "pending_order_images")
        if (!imageDir.exists()) {
            imageDir.mkdirs()
        }
        // Example: "SF 12/3" becomes "SF_12_3", cut to 48 characters. The millisecond timestamp
        // keeps repeated tracking numbers from colliding.
        val safeTrackingNo = trackingNo.replace(Regex("[^A-Za-z0-9_-]"), "_").take(48)
        val outputFile = File(imageDir, "bottom_${safeTrackingNo}_${System.currentTimeMillis()}.jpg")

        // A bounds-only decode reads the dimensions without allocating pixels. Files BitmapFactory
        // cannot parse report non-positive sizes and are copied as they are.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            sourceFile.copyTo(outputFile, overwrite = true)
            return outputFile
        }

        val largestSide = maxOf(bounds.outWidth, bounds.outHeight)
        var sampleSize = 1
        // Doubles the sample size while the sampled largest side would still reach maxDimension.
        // Example: 4000 px and 1800 gives 2, since 4000/2=2000 ≥ 1800 but 4000/4=1000 is not. The
        // exact scale below then brings 2000 down to 1800.
        while (largestSide / (sampleSize * 2) >= maxDimension) {
            sampleSize *= 2
        }

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var bitmap: Bitmap = BitmapFactory.decodeFile(sourceFile.absolutePath, decodeOptions)
            ?: run {
                sourceFile.copyTo(outputFile, overwrite = true)
                return outputFile
            }
        try {
            // Only the three plain rotations are applied. Mirrored or transposed orientations, or
            // an unreadable EXIF block, give 0.
            val rotation = try {
                val exif = ExifInterface(sourceFile.absolutePath)
                when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } catch (_: Exception) {
                0f
            }

            val sampledLargest = maxOf(bitmap.width, bitmap.height)
            val scale = if (sampledLargest > maxDimension) {
                maxDimension.toFloat() / sampledLargest.toFloat()
            } else {
                1f
            }

            // The image is redrawn only when it needs rotating or shrinking. Otherwise the decoded
            // bitmap is compressed directly.
            if (rotation != 0f || scale < 1f) {
                val matrix = Matrix()
                if (scale < 1f) matrix.postScale(scale, scale)
                if (rotation != 0f) matrix.postRotate(rotation)
                val transformed = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )
                // createBitmap can return the same instance, and recycling that one would destroy
                // the bitmap still in use.
                if (transformed !== bitmap) {
                    bitmap.recycle()
                    bitmap = transformed
                }
            }

            FileOutputStream(outputFile).use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    throw IllegalStateException("JPEG 压缩失败")
                }
                out.flush()
            }

            // An empty JPEG is replaced by a copy of the original so the caller never gets a
            // zero-length file.
            if (outputFile.length() <= 0L) {
                sourceFile.copyTo(outputFile, overwrite = true)
            }
            return outputFile
        } catch (_: Exception) {
            sourceFile.copyTo(outputFile, overwrite = true)
            return outputFile
        } finally {
            // Runs after either return, freeing whichever bitmap is current at that point.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    override fun onDestroy() {
        try {
            // Throws IllegalArgumentException if the receiver was never registered, for example
            // when configureFlutterEngine did not run.
            unregisterReceiver(hardwareScanReceiver)
        } catch (_: IllegalArgumentException) {
        }
        // Already queued photo tasks still finish, but new ones are refused.
        imageExecutor.shutdown()
        scanVoice?.let { releaseScanVoice(it) }
        super.onDestroy()
    }
}
