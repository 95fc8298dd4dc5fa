/*
 * Exposes the ExpoXrayVpn module, which lets JavaScript start and stop a VPN by sending intents to
 * EasyGoVpnService, keep the last config JSON in SharedPreferences, read a stored start time and
 * list installed apps. The start call first asks VpnService.prepare for consent. If a consent
 * screen is needed, the config waits in lastConfig until OnActivityResult either launches the
 * service or emits onVpnError. While the module exists, two listener objects registered on
 * EasyGoVpnService forward its status and error strings as events, and OnDestroy unregisters them.
 */
package expo.modules.xrayvpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.VpnService
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream

class XrayVpnModule : Module() {

    /**
     * Matched with startsWith, so entries without a trailing dot such as "com.whatsapp" also match
     * longer names like "com.whatsapp.w4b", while dotted entries match only names that begin with
     * that exact prefix.
     */
    companion object {
        /** Пакеты, которые показываем в списке приложений, даже если они системные */
        private val KNOWN_PACKAGE_PREFIXES = setOf(
            "com.google.android.",
            "com.facebook.",
            "com.instagram.",
            "com.whatsapp",
            "org.telegram.",
            "com.twitter.",
            "com.x.android",
            "com.netflix.",
            "com.amazon.",
            "com.microsoft.",
            "com.spotify.",
            "com.vk.",
            "com.snapchat.",
            "com.tiktok.",
            "com.discord.",
            "com.reddit.",
            "com.linkedin.",
            "com.skype.",
            "com.zoom.",
            "com.dropbox.",
            "com.uber.",
            "com.yandex.",
            "ru.yandex.",
        )
    }

    /**
     * Set only while a consent screen launched by start is pending, and reset after its result, so
     * a result arriving with nothing pending launches nothing.
     */
    private var lastConfig: String? = null

    override fun definition() = ModuleDefinition {
        Name("ExpoXrayVpn")

        Events("onVpnStateChange", "onVpnError")

        OnCreate {
            EasyGoVpnService.setStatusListener(VpnStateListener(this@XrayVpnModule))
            EasyGoVpnService.setErrorListener(VpnErrorListener(this@XrayVpnModule))
        }

        OnDestroy {
            EasyGoVpnService.setStatusListener(null)
            EasyGoVpnService.setErrorListener(null)
        }

        OnActivityResult { _, payload ->
            when (payload.requestCode) {
                // Must equal the request code passed to startActivityForResult in start, or the
                // consent result is ignored and the VPN never launches.
                61441 -> {
                    if (payload.resultCode == Activity.RESULT_OK) {
                        lastConfig?.let { launchVpnService(it) }
                    } else {
                        sendEvent("onVpnError", mapOf("message" to "Пользователь отклонил VPN-разрешение"))
                    }
                    // Cleared on both approval and refusal so a later result cannot relaunch with
                    // a stale config.
                    lastConfig = null
                }
            }
        }

        AsyncFunction("start") { configJson: String ->
            val context: Context = appContext.reactContext ?: throw Exception("React context недоступен")

            // Written before consent is checked, so even a start the user later declines replaces
            // the stored "last_config" shared with saveLastConfig and clearLastConfig.
            context.getSharedPreferences("expo.modules.xrayvpn.prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("last_config", configJson)
                .apply()

            // Returns null when consent was already granted, in which case the service is launched
            // at once without an activity round trip.
            val prepareIntent = VpnService.prepare(context)
            if (prepareIntent != null) {
                lastConfig = configJson
                // Throws when no activity is in the foreground, leaving lastConfig set until the
                // next consent result.
                val activity: Activity = appContext.currentActivity ?: throw Exception("Activity недоступна")
                activity.startActivityForResult(prepareIntent, 61441)
            } else {
                launchVpnService(configJson)
            }
        }

        /** Сохранить конфиг в SharedPreferences без старта VPN */
        Function("saveLastConfig") { configJson: String ->
            appContext.reactContext
                ?.getSharedPreferences("expo.modules.xrayvpn.prefs", Context.MODE_PRIVATE)
                ?.edit()
                ?.putString("last_config", configJson)
                ?.apply()
        }

        /** Удалить последний конфиг из SharedPreferences */
        Function("clearLastConfig") {
            appContext.reactContext
                ?.getSharedPreferences("expo.modules.xrayvpn.prefs", Context.MODE_PRIVATE)
                ?.edit()
                ?.remove("last_config")
                ?.apply()
        }

        // Sends the stop action to the same service and leaves the saved config and lastConfig
        // untouched.
        AsyncFunction("stop") {
            val context = appContext.reactContext ?: throw Exception("React context недоступен")
            val intent = Intent(context, EasyGoVpnService::class.java).apply {
                action = "expo.modules.xrayvpn.STOP_VPN"
            }
            context.startService(intent)
            // Returning Unit makes the promise resolve with no value.
            Unit
        }

        Function("isRunning") {
            EasyGoVpnService.isRunning
        }

        /** Время последнего старта VPN */
        Function("getVpnStartTime") {
            // Yields 0.0 both when no context exists and when the key was never written, so
            // callers cannot tell these apart; the Long becomes a Double for JavaScript.
            val context = appContext.reactContext ?: return@Function 0.0
            context.getSharedPreferences("expo.modules.xrayvpn.prefs", Context.MODE_PRIVATE)
                .getLong("vpn_start_time", 0L)
                .toDouble()
        }

        /** Список установленных приложений (несистемные и известные по префиксу) с иконками, по имени */
        AsyncFunction("getInstalledApps") {
            // An empty list rather than an error when no React context is available.
            val context: Context = appContext.reactContext ?: return@AsyncFunction emptyList<Map<String, String>>()
            val pm: PackageManager = context.packageManager

            val ownPackage = context.packageName

            pm.getInstalledApplications(PackageManager.GET_META_DATA)
                .filter { it.packageName != ownPackage }
                .filter { app ->
                    val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                    val isKnownPrefix = KNOWN_PACKAGE_PREFIXES.any { app.packageName.startsWith(it) }
                    // Keeps every non-system app plus system apps on the prefix list, e.g. a
                    // system "com.google.android.youtube" is kept and a system
                    // "com.android.settings" is dropped.
                    !isSystem || isKnownPrefix
                }
                .map { app ->
                    val name: String = pm.getApplicationLabel(app)?.toString() ?: app.packageName
                    // An app whose icon cannot be encoded still appears, with an empty icon
                    // string.
                    val iconBase64: String = encodeAppIcon(pm, app) ?: ""
                    mapOf("packageName" to app.packageName, "name" to name, "icon" to iconBase64)
                }
                .sortedBy { it["name"]!!.lowercase() }
        }
    }

    /**
     * Any Throwable while loading, drawing or compressing the icon yields null.
     */
    private fun encodeAppIcon(pm: PackageManager, app: ApplicationInfo): String? {
        return try {
            val drawable = pm.getApplicationIcon(app)
            val size = 48
            // Scales to exactly 48x48 whatever the source aspect ratio, which can distort
            // non-square icons.
            val bitmap = Bitmap.createScaledBitmap(drawableToBitmap(drawable), size, size, true)
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (e: Throwable) {
            null
        }
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Reuses the drawable's own bitmap when it has one; otherwise draws it onto a new
        // ARGB_8888 canvas.
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }
        // Falls back to 48 when the drawable reports no positive intrinsic size, as solid-color
        // drawables do with -1.
        val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 48
        val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 48
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)
        return bitmap
    }

    private fun launchVpnService(configJson: String) {
        // Returns without starting anything when no context exists, so start's promise still
        // resolves.
        val context = appContext.reactContext ?: return
        val intent = Intent(context, EasyGoVpnService::class.java).apply {
            action = "expo.modules.xrayvpn.START_VPN"
            putExtra("xray_config_json", configJson)
        }
        context.startService(intent)
    }

    /**
     * Implements the function type (String) -> Unit so EasyGoVpnService can call it like a lambda
     * while it holds a reference to the module.
     */
    class VpnStateListener(private val module: XrayVpnModule) : (String) -> Unit {
        override fun invoke(state: String) {
            module.sendEvent("onVpnStateChange", mapOf("state" to state))
        }
    }

    class VpnErrorListener(private val module: XrayVpnModule) : (String) -> Unit {
        override fun invoke(msg: String) {
            module.sendEvent("onVpnError", mapOf("message" to msg))
        }
    }
}
