// Stand-in for the Xray core, a Go library built for Android that no registry serves. It takes
// only the calls EasyGoVpnService makes; like the core, it refuses a config that is not JSON, and
// it moves no traffic.
package libxray

import org.json.JSONObject

/** Ядро Xray: запускается с конфигом и дескриптором tun-интерфейса */
object XrayCore {
    private var tunFd: Int? = null

    fun start(configJson: String, tunFd: Int) {
        check(this.tunFd == null) { "Ядро уже запущено" }
        JSONObject(configJson)
        this.tunFd = tunFd
    }

    fun stop() {
        tunFd = null
    }
}
