/*
 * Test host that plays both Expo and Android: it loads XrayVpnModule through ModuleHolder, records
 * each sent event as "name body" in events, and after every call or consent answer delivers the
 * service intents the module started. deliver keeps one service controller alive across intents
 * and destroys it once the service stops itself, so a stop intent ends in onDestroy as on a
 * device.
 */
package expo.modules.xrayvpn

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleHolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Хост для тестов и примера: Expo загружает модуль, Android запускает сервис по его интентам */
class ExpoHost {
    val app = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val events = mutableListOf<String>()
    val holder = ModuleHolder(XrayVpnModule(), AppContext(app, activity) { name, body -> events += "$name $body" })
    private var service: ServiceController<EasyGoVpnService>? = null

    fun call(name: String, vararg args: Any?) = holder.call(name, *args).also { runStartedServices() }

    fun answerConsent(resultCode: Int) {
        // 61441 is the request code the module's consent request carries, as the module test
        // asserts.
        holder.onActivityResult(activity, 61441, resultCode)
        runStartedServices()
    }

    /** Как Android: один экземпляр сервиса, пока он не остановит себя */
    fun deliver(intent: Intent?) {
        val controller = service ?: Robolectric.buildService(EasyGoVpnService::class.java).create()
        service = controller
        controller.get().onStartCommand(intent, 0, 1)
        if (shadowOf(controller.get()).isStoppedBySelf) {
            controller.destroy()
            service = null
        }
    }

    private fun runStartedServices() {
        // Drains the started-service queue; the elvis return ends the loop once nothing is left.
        while (true) deliver(shadowOf(app).nextStartedService ?: return)
    }
}
