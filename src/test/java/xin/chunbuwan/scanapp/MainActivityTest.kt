package xin.chunbuwan.scanapp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun appVersionComesFromTheManifest() {
        val reply = Dart().call("chunbuwan/app_update", "getPackageInfo")
        assertEquals(mapOf("versionName" to "1.0.0", "versionCode" to 1L, "packageName" to "xin.chunbuwan.scanapp"), reply.value)
    }
}
