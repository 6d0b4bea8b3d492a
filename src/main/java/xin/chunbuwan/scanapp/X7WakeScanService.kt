/*
 * Receives the X7 handheld scanner's barcode broadcast while it runs. Each code is stored under
 * pending_barcode in the scanner_events preferences, announced to MainActivity with HARDWARE_SCAN,
 * and MainActivity is brought up, which wakes the screen. MainActivity trims, clears and sends it.
 */
package xin.chunbuwan.scanapp

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

class X7WakeScanService : Service() {
    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val barcode = intent.getStringExtra(SCAN_EXTRA) ?: return
            getSharedPreferences("scanner_events", MODE_PRIVATE).edit()
                .putString("pending_barcode", barcode).apply()
            sendBroadcast(Intent("xin.chunbuwan.scanapp.HARDWARE_SCAN").setPackage(packageName))
            startActivity(
                Intent(this@X7WakeScanService, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(scanReceiver, IntentFilter(SCAN_ACTION))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        unregisterReceiver(scanReceiver)
        super.onDestroy()
    }

    companion object {
        /** The broadcast the X7's scanner is set to send, and the extra holding the code. */
        const val SCAN_ACTION = "android.intent.ACTION_DECODE_DATA"
        const val SCAN_EXTRA = "barcode_string"

        fun notify(context: Context) {
            context.startService(Intent(context, X7WakeScanService::class.java))
        }
    }
}
