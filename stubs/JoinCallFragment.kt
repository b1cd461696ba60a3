/*
 * STAND-IN (stubs/): the call platform's join flow for bypass mode. The real flow joins the call
 * behind the leased join link and carries the tunnel over the call's data channel; that needs the
 * call service, which can't be had here. This headless fragment takes the link and reports through
 * JoinFragmentHost as a joined call would: status lines, a log line, the VPN request and
 * TUNNEL_ACTIVE, or CALL_FAILED for an empty link.
 */
package bypass.whitelist.ui

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import bypass.whitelist.R
import bypass.whitelist.tunnel.VpnStatus

class JoinCallFragment : Fragment() {

    val joinLink: String get() = requireArguments().getString(ARG_LINK).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = activity as? JoinFragmentHost ?: return
        host.onJoinStatusText(getString(R.string.vpn_connecting))
        host.appendLog("join: $joinLink")
        if (joinLink.isEmpty()) {
            host.onJoinStatus(VpnStatus.CALL_FAILED)
            return
        }
        host.onJoinStatusText(getString(R.string.vpn_call_connected))
        host.requestVpn()
        host.onJoinStatus(VpnStatus.TUNNEL_ACTIVE)
    }

    companion object {
        private const val ARG_LINK = "join_link"

        fun newInstance(joinLink: String) = JoinCallFragment().apply { arguments = bundleOf(ARG_LINK to joinLink) }
    }
}
