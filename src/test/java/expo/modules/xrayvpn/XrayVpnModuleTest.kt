/*
 * Robolectric tests that drive the module only through ExpoHost calls and check isRunning, saved
 * preferences and the emitted events. ShadowVpnService.setPrepareResult(null) makes the system
 * report consent as already given, so start goes straight to the service; the consent test leaves
 * it unset and answers the request itself. The @After stop resets the static running flag and the
 * core stub between tests.
 */
package expo.modules.xrayvpn

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.VpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class XrayVpnModuleTest {
    private val config = """{"outbounds":[{"protocol":"freedom"}]}"""
    private val host = ExpoHost()

    // The service's state is static and outlives the test.
    @After
    fun stopVpn() {
        host.call("stop")
    }

    @Test
    fun startWithConsentGivenRunsUntilStop() {
        ShadowVpnService.setPrepareResult(null)
        // Before any start the start time reads back as 0.0, and the module returns it as a
        // Double.
        assertEquals(0.0, host.call("getVpnStartTime"))

        host.call("start", config)

        assertEquals(true, host.call("isRunning"))
        // Only positivity is checked, since the value comes from the wall clock.
        assertEquals(true, host.call("getVpnStartTime") as Double > 0.0)
        // start saves the config as last_config, which a later system start falls back to.
        assertEquals(config, host.app.getSharedPreferences("expo.modules.xrayvpn.prefs", 0).getString("last_config", ""))
        host.call("stop")
        assertEquals(false, host.call("isRunning"))
        // Exactly one event each: stop's release reports "disconnected" and clears the flag, so
        // the second release from onDestroy, when the host destroys the stopped service, sends
        // nothing.
        assertEquals(listOf("onVpnStateChange {state=connected}", "onVpnStateChange {state=disconnected}"), host.events)
    }

    @Test
    fun consentDeclinedSendsErrorAndAcceptedStarts() {
        host.call("start", config)
        // Without consent, start launches the system consent activity for a result instead of the
        // service.
        assertEquals(61441, shadowOf(host.activity).nextStartedActivityForResult.requestCode)

        host.answerConsent(RESULT_CANCELED)
        // The held config is gone, so a late consent starts nothing.
        host.answerConsent(RESULT_OK)
        assertEquals(false, host.call("isRunning"))
        assertEquals(listOf("onVpnError {message=Пользователь отклонил VPN-разрешение}"), host.events)

        host.call("start", config)
        host.answerConsent(RESULT_OK)
        assertEquals(true, host.call("isRunning"))
    }

    @Test
    fun configThatIsNotJsonSendsError() {
        ShadowVpnService.setPrepareResult(null)
        // The core rejects non-JSON, so onStartCommand's catch goes to fail(); the flag was never
        // set, so release adds no "disconnected" and the error is the single event.
        host.call("start", "not json")

        assertEquals(false, host.call("isRunning"))
        assertEquals(true, host.events.single().startsWith("onVpnError {message="))
    }

    @Test
    fun systemStartRunsSavedConfigAndWithoutOneSendsError() {
        host.call("saveLastConfig", config)
        assertEquals(false, host.call("isRunning"))
        // An intent with this action and no config extra stands for a system start such as
        // always-on, so the saved config runs.
        host.deliver(Intent(VpnService.SERVICE_INTERFACE))
        assertEquals(true, host.call("isRunning"))

        host.call("stop")
        host.call("clearLastConfig")
        // A null intent, as after a sticky restart, with no saved config reaches fail(); the
        // earlier stop's "disconnected" comes before its error.
        host.deliver(null)

        assertEquals(false, host.call("isRunning"))
        assertEquals(true, host.events.last().startsWith("onVpnError {message="))
    }

    @Test
    fun noEventAfterOnDestroy() {
        ShadowVpnService.setPrepareResult(null)
        // After the module's onDestroy the VPN still starts but no event reaches the host, so
        // destroy is expected to unhook both listeners.
        host.holder.destroy()
        host.call("start", config)

        assertEquals(true, host.call("isRunning"))
        assertEquals(emptyList<Any>(), host.events)
    }

    @Test
    fun installedAppsListsUserAndPrefixedSystemAppsByName() {
        val pm = shadowOf(host.app.packageManager)
        val icon = BitmapDrawable(host.app.resources, Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888))
        // Four packages: only the non-system foreign app and the youtube system app are expected
        // back, while the Settings system app and this app's own package are expected to be left
        // out.
        for ((pkg, label, system) in listOf(
            Triple("org.example.notes", "notes", false),
            Triple("com.google.android.youtube", "YouTube", true),
            Triple("com.android.settings", "Settings", true),
            Triple(host.app.packageName, "Own", false),
        )) {
            val app = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
            pm.setApplicationIcon(pkg, icon)
        }

        @Suppress("UNCHECKED_CAST")
        val apps = host.call("getInstalledApps") as List<Map<String, String>>

        assertEquals(listOf("org.example.notes" to "notes", "com.google.android.youtube" to "YouTube"),
            apps.map { it["packageName"] to it["name"] })
        // "iVBORw0KGgo" is the PNG signature in base64.
        assertEquals(listOf(true, true), apps.map { it["icon"]!!.startsWith("data:image/png;base64,iVBORw0KGgo") })
    }
}
