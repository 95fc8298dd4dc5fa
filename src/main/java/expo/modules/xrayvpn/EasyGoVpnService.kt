package expo.modules.xrayvpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import libxray.XrayCore

class EasyGoVpnService : VpnService() {

    companion object {
        /** true, пока работает ядро Xray */
        @Volatile
        var isRunning = false
            private set

        private var statusListener: ((String) -> Unit)? = null
        private var errorListener: ((String) -> Unit)? = null

        fun setStatusListener(listener: ((String) -> Unit)?) {
            statusListener = listener
        }

        fun setErrorListener(listener: ((String) -> Unit)?) {
            errorListener = listener
        }
    }

    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "expo.modules.xrayvpn.STOP_VPN") {
            release()
            stopSelf()
            return START_NOT_STICKY
        }
        val prefs = getSharedPreferences("expo.modules.xrayvpn.prefs", Context.MODE_PRIVATE)
        // Always-on VPN and a restart after the process died come without a config, so the last
        // saved one is run.
        val configJson = intent?.getStringExtra("xray_config_json") ?: prefs.getString("last_config", null)
            ?: return fail("Нет сохранённого конфига для запуска VPN")
        // Tears down any previous run first, so a second start replaces the core instead of
        // finding one already running.
        release()
        try {
            val tun = Builder().addAddress("10.0.0.2", 32).addRoute("0.0.0.0", 0).establish()
                ?: throw IllegalStateException("система не дала VPN-интерфейс")
            this.tun = tun
            XrayCore.start(configJson, tun.fd)
        } catch (e: Exception) {
            return fail("Не удалось запустить VPN: ${e.message}")
        }
        isRunning = true
        prefs.edit().putLong("vpn_start_time", System.currentTimeMillis()).apply()
        statusListener?.invoke("connected")
        // START_STICKY lets the system restart the service after the process dies, and that
        // restart arrives with a null intent, which takes the saved config above.
        return START_STICKY
    }

    // The system revoking the VPN ends here too.
    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun fail(message: String): Int {
        release()
        errorListener?.invoke(message)
        stopSelf()
        return START_NOT_STICKY
    }

    /** Останавливает ядро и закрывает интерфейс; о смене состояния сообщает, только если VPN работал */
    private fun release() {
        XrayCore.stop()
        tun?.close()
        tun = null
        if (isRunning) {
            isRunning = false
            statusListener?.invoke("disconnected")
        }
    }
}
