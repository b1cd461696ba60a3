package bypass.whitelist.tunnel

import java.net.InetAddress
import java.net.ServerSocket

object PortGuard {
    /** true, если локальный порт свободен (его можно занять на 127.0.0.1). */
    fun ensurePortFree(port: Long): Boolean = try {
        ServerSocket(port.toInt(), 1, InetAddress.getByName("127.0.0.1")).close()
        true
    } catch (_: Exception) {
        false
    }
}
