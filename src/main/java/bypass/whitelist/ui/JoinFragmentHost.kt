package bypass.whitelist.ui

import bypass.whitelist.tunnel.VpnStatus

/**
 * Callbacks reported to the screen that hosts the join flow.
 */
interface JoinFragmentHost {
    /** Asks the host to request the VPN. */
    fun requestVpn()

    /** A human-readable status line. */
    fun onJoinStatusText(text: String)

    /** The join flow has moved to a new status. */
    fun onJoinStatus(status: VpnStatus)

    /** Appends a log line. */
    fun appendLog(message: String)

    /**
     * Byte counts sent and received. Optional: default no-op so hosts
     * that don't care don't have to override it.
     */
    fun onBypassBytes(up: Long, down: Long) {}
}
