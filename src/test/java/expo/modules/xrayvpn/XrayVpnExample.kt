/*
 * Runnable example rather than an assertion test: it reads the config file named by the config
 * system property, starts the VPN, grants consent, then prints events, running state, start time
 * and installed app names, and prints events and running state again after stop.
 */
package expo.modules.xrayvpn

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Пример: хост Expo загружает модуль и включает VPN с конфигом из файла -Dconfig=путь */
@RunWith(RobolectricTestRunner::class)
class XrayVpnExample {
    @Test
    fun run() {
        val host = ExpoHost()
        host.call("start", File(System.getProperty("config")).readText())
        host.answerConsent(Activity.RESULT_OK)
        @Suppress("UNCHECKED_CAST")
        val apps = (host.call("getInstalledApps") as List<Map<String, String>>).map { it["name"] }
        println("${host.events}\nisRunning ${host.call("isRunning")}, start time ${host.call("getVpnStartTime")}, apps $apps")
        host.call("stop")
        println("${host.events}\nisRunning ${host.call("isRunning")}")
    }
}
