// Stand-in for the tun device under Robolectric, compiled with the tests and registered in
// robolectric.properties: there establish() gives null, and the String overloads of
// addAddress/addRoute fail, as the JDK lacks InetAddress.parseNumericAddress.
package expo.modules.xrayvpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /**
     * Ignores both arguments, while Android's Builder checks the address and adds it to the
     * interface.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder

    // A descriptor on a temp file stands for the tun device the kernel would give.
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
