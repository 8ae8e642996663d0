package com.alteto.disploy.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.UUID

/**
 * Device facts for pairing and crash reports: the screen's MAC id, OS, app version and screen
 * details.
 */
object DeviceUtils {

    private const val PREFS = "disploy_device"
    private const val KEY_ID = "device_id"

    /**
     * The screen's MAC id, "AA:BB:CC:DD:EE:FF": eth0 first, then wlan0, then any other
     * non-loopback interface with a 6-byte address. Without one, a stable MAC-shaped id derived
     * from ANDROID_ID (or from a random id kept in SharedPreferences).
     */
    fun getDeviceId(context: Context): String {
        val macs = runCatching { NetworkInterface.getNetworkInterfaces()?.toList() }.getOrNull()
            .orEmpty()
            .mapNotNull { nif ->
                runCatching {
                    val hw = nif.hardwareAddress
                    if (nif.isLoopback || hw == null || hw.size != 6 || hw.all { it == 0.toByte() }) null
                    else nif.name to hw
                }.getOrNull()
            }
        val best = macs.firstOrNull { it.first == "eth0" }
            ?: macs.firstOrNull { it.first == "wlan0" }
            ?: macs.firstOrNull()
        return format(best?.second ?: fallbackBytes(context))
    }

    fun getOs(): String = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"

    @Suppress("DEPRECATION")
    fun getAppVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "unknown"

    fun getScreenDetails(): String {
        val dm = Resources.getSystem().displayMetrics
        return "${Build.MANUFACTURER} ${Build.MODEL} (board ${Build.BOARD}), " +
                "${dm.widthPixels}x${dm.heightPixels}px, ${dm.densityDpi}dpi (density ${dm.density})"
    }

    /** First 6 bytes of a SHA-256 over ANDROID_ID, or over a random id persisted on first use. */
    @SuppressLint("HardwareIds")
    private fun fallbackBytes(context: Context): ByteArray {
        val seed = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).let { prefs ->
                prefs.getString(KEY_ID, null) ?: UUID.randomUUID().toString().also {
                    prefs.edit().putString(KEY_ID, it).apply()
                }
            }
        return MessageDigest.getInstance("SHA-256").digest(seed.toByteArray()).copyOf(6)
    }

    private fun format(bytes: ByteArray): String = bytes.joinToString(":") { "%02X".format(it) }
}
