/*
 * STAND-IN (stubs/): the tun-to-SOCKS packet engine behind the VPN interface. The real engine is a
 * native library that reads IP packets from the tun descriptor and relays their streams through
 * the local SOCKS port of sing-box; it can't be had here. This one only keeps what it was handed,
 * so that TunnelVpnService runs.
 */
package bypass.whitelist.tunnel

import android.util.Log

object Tun2Socks {
    @Volatile var tunFd: Int = -1
        private set
    @Volatile var socksPort: Long = 0
        private set

    fun start(fd: Int, port: Long) {
        tunFd = fd
        socksPort = port
        Log.i("Tun2Socks", "stand-in engine: tun fd $fd -> socks 127.0.0.1:$port")
    }

    fun stop() {
        tunFd = -1
    }
}
