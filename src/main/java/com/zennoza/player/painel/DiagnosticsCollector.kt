/*
 * Gathers a snapshot of the device, OS, app install, memory, storage, displays, network, battery
 * and media decoders into one JSON object. collect calls each helper in a fixed order and chains
 * put calls onto a single JSONObject. Grouped helpers run inside safeSection, so one failure
 * becomes a small error object instead of aborting the report. Single string fields fall back to
 * fixed strings through runCatching, and mediaDecoders catches its own failures. The helpers share
 * the "diagnostics" preferences file: installId writes its id there once, while mirroring only
 * reads its keys from it.
 */
package com.zennoza.player.painel

import android.Manifest
import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.media.MediaCodecList
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import com.zennoza.player.BuildConfig
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object DiagnosticsCollector {
    /**
     * Byte counts are divided by this with integer division, so fractions are dropped: 1,572,864
     * bytes reports as 1 MB.
     */
    private const val MEBIBYTE = 1024L * 1024L

    /**
     * The public section helpers can also be called directly, but then they get no safeSection
     * wrapping and their exceptions reach the caller. Uptime is elapsed milliseconds divided by
     * 1000 and truncated.
     */
    fun collect(context: Context): JSONObject = JSONObject()
        .put("manufacturer", Build.MANUFACTURER)
        .put("brand", Build.BRAND)
        .put("model", Build.MODEL)
        .put("device", Build.DEVICE)
        .put("product", Build.PRODUCT)
        .put("hardware", Build.HARDWARE)
        .put("board", Build.BOARD)
        .put("buildFingerprint", Build.FINGERPRINT)
        .put("androidVersion", Build.VERSION.RELEASE)
        .put("sdkInt", Build.VERSION.SDK_INT)
        .put("securityPatch", Build.VERSION.SECURITY_PATCH)
        .put("kernelVersion", System.getProperty("os.version") ?: "")
        .put("supportedAbis", JSONArray(Build.SUPPORTED_ABIS.toList()))
        .put("cpuCores", Runtime.getRuntime().availableProcessors())
        .put("runtimeMaxHeapMb", Runtime.getRuntime().maxMemory() / MEBIBYTE)
        .put("locale", runCatching { currentLocale(context).toLanguageTag() }.getOrDefault("unknown"))
        .put("timezone", TimeZone.getDefault().id)
        .put("uptimeSeconds", SystemClock.elapsedRealtime() / 1000)
        .put("installId", runCatching { installId(context) }.getOrDefault("unavailable"))
        .put("deviceType", runCatching { deviceType(context) }.getOrDefault("unknown"))
        .put("memory", safeSection { memory(context) })
        .put("storage", safeSection { storage(context) })
        .put("display", safeSection { display(context) })
        .put("mirroring", safeSection { mirroring(context) })
        .put("network", safeSection { network(context) })
        .put("battery", safeSection { battery(context) })
        .put("application", safeSection { application(context) })
        .put("mediaDecoders", mediaDecoders())

    // A failing section is reported by its error type instead of failing the whole report.
    private fun safeSection(block: () -> JSONObject): JSONObject = runCatching(block).getOrElse { error ->
        JSONObject()
            .put("available", false)
            .put("errorType", error.javaClass.simpleName.take(80))
    }

    /**
     * On Android 11 and later the installer comes from getInstallSourceInfo, and any failure there
     * becomes null. Before that the older call is not wrapped, so its exception reaches
     * safeSection. A null installer is reported as "manual".
     */
    fun application(context: Context): JSONObject {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            }.getOrNull()
        } else {
            context.packageManager.getInstallerPackageName(context.packageName)
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older releases
        // always report true here.
        val notificationsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        return JSONObject()
            .put("packageName", context.packageName)
            .put("versionName", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("buildType", BuildConfig.BUILD_TYPE)
            .put("installer", installer ?: "manual")
            .put("firstInstallAt", packageInfo.firstInstallTime)
            .put("lastUpdateAt", packageInfo.lastUpdateTime)
            .put("notificationsAllowed", notificationsAllowed)
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * intent without registering anything. Level 45 with scale 50 gives 90 percent. A missing
     * intent or a non-positive scale gives -1.
     */
    fun battery(context: Context): JSONObject {
        val intent = context.registerReceiver(null, android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        return JSONObject()
            .put("percent", if (level >= 0 && scale > 0) level * 100 / scale else -1)
            .put("charging", status != 0)
    }

    /**
     * From Android N the configuration holds a locale list, and its first entry is used.
     */
    private fun currentLocale(context: Context): Locale {
        val config = context.resources.configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.locales[0]
        } else {
            @Suppress("DEPRECATION")
            config.locale
        }
    }

    /**
     * Only television UI mode maps to "tv". Every other mode type, including car, watch and desk,
     * is reported as "mobile".
     */
    private fun deviceType(context: Context): String {
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return if (uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) "tv" else "mobile"
    }

    /**
     * Values come from this context's resources. Any orientation other than landscape, including
     * undefined, is reported as "portrait".
     */
    fun display(context: Context): JSONObject {
        val metrics = context.resources.displayMetrics
        val config = context.resources.configuration
        return JSONObject()
            .put("widthPx", metrics.widthPixels)
            .put("heightPx", metrics.heightPixels)
            .put("densityDpi", metrics.densityDpi)
            .put("fontScale", config.fontScale.toDouble())
            .put("smallestWidthDp", config.smallestScreenWidthDp)
            .put("orientation", if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait")
    }

    /**
     * The first call creates a random UUID and saves it asynchronously with apply. Later calls
     * return the saved value until the app's data is cleared.
     */
    private fun installId(context: Context): String {
        val prefs = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
        return prefs.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("install_id", it).apply()
        }
    }

    /**
     * ALL_CODECS also lists codecs that are not meant for regular playback. Encoders are dropped,
     * and each codec keeps at most 20 audio or video MIME types. Codecs left with no types are
     * skipped, so the cap of 48 counts only kept entries. The sequence is lazy and forEach puts
     * entries one by one, so an exception partway through still returns the entries already added.
     */
    private fun mediaDecoders(): JSONArray {
        val result = JSONArray()
        runCatching {
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                .asSequence()
                .filterNot { it.isEncoder }
                .map { info ->
                    val types = info.supportedTypes
                        .filter { it.startsWith("video/") || it.startsWith("audio/") }
                        .take(20)
                    JSONObject()
                        .put("name", info.name)
                        .put(
                            "hardwareAccelerated",
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isHardwareAccelerated else JSONObject.NULL
                        )
                        .put("types", JSONArray(types))
                }
                .filter { it.getJSONArray("types").length() > 0 }
                .take(48)
                .forEach(result::put)
        }
        return result
    }

    /**
     * getMemoryInfo fills the passed MemoryInfo in place. threshold is the available-memory level
     * at which the system treats memory as low.
     */
    fun memory(context: Context): JSONObject {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(info)
        return JSONObject()
            .put("totalMb", info.totalMem / MEBIBYTE)
            .put("availableMb", info.availMem / MEBIBYTE)
            .put("lowMemory", info.lowMemory)
            .put("thresholdMb", info.threshold / MEBIBYTE)
    }

    /**
     * The preference keys are only read here. changedAt is 0 and settingsRoute is JSON null when
     * they were never written. At most 12 displays are listed, names are cut to 120 characters,
     * and state and flags are the raw Display integers.
     */
    fun mirroring(context: Context): JSONObject {
        val prefs = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
        val manager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val displays = JSONArray()
        manager.displays.take(12).forEach { display ->
            val mode = display.mode
            displays.put(
                JSONObject()
                    .put("id", display.displayId)
                    .put("name", display.name.take(120))
                    .put("state", display.state)
                    .put("flags", display.flags)
                    .put("width", mode.physicalWidth)
                    .put("height", mode.physicalHeight)
                    .put("refreshRate", mode.refreshRate.toDouble())
            )
        }
        return JSONObject()
            .put("requestedByApp", prefs.getBoolean("mirroring_active", false))
            .put("changedAt", prefs.getLong("mirroring_changed_at", 0L))
            .put("settingsRoute", prefs.getString("mirroring_route", null) ?: JSONObject.NULL)
            .put("displays", displays)
    }

    /**
     * With no active network, capabilities are null, which gives connected false, an empty
     * transport list and zero bandwidth. Only four transports are checked, so a connected network
     * on another transport has an empty list.
     */
    fun network(context: Context): JSONObject {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        val transports = mutableListOf<String>()
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) transports += "wifi"
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) transports += "ethernet"
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) transports += "cellular"
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) transports += "vpn"
        return JSONObject()
            .put("connected", capabilities != null)
            .put("transports", JSONArray(transports))
            .put("metered", manager.isActiveNetworkMetered)
            .put("validated", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
            .put("downstreamKbps", capabilities?.linkDownstreamBandwidthKbps ?: 0)
            .put("upstreamKbps", capabilities?.linkUpstreamBandwidthKbps ?: 0)
            .put("publicIp", "captured-by-server")
    }

    /**
     * StatFs measures the partition that holds the app's internal files directory. The external
     * field is only the state string from Environment, not a size.
     */
    fun storage(context: Context): JSONObject {
        val stat = StatFs(context.filesDir.absolutePath)
        val external = Environment.getExternalStorageState()
        return JSONObject()
            .put("totalMb", stat.totalBytes / MEBIBYTE)
            .put("availableMb", stat.availableBytes / MEBIBYTE)
            .put("externalState", external)
    }
}
