/*
 * Shows the home screen for the VPN connection: a power button, a status line, ping, the selected
 * server and a direct/bypass mode switch. All state comes from the hosting MainActivity, and every
 * action is sent back to it through `host`. When there is no such activity, each read falls back
 * to a default and each action is skipped. onViewCreated binds the views, wires their clicks and
 * then paints the host's last known values. While resumed, the fragment registers itself as
 * host.homeFragment so the activity can push updates through the public apply/set methods.
 */
package bypass.whitelist.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import bypass.whitelist.MainActivity
import bypass.whitelist.R
import bypass.whitelist.util.WayMode

class HomeFragment : Fragment() {

    /**
     * This is read again on each access, so it follows the current attachment; it is null when
     * detached or hosted by another activity type.
     */
    private val host get() = activity as? MainActivity

    private lateinit var powerBtn: ImageButton
    private lateinit var statusRing: TextView
    private lateinit var homeStatus: TextView
    private lateinit var pingValue: TextView
    private lateinit var homeServer: TextView
    private lateinit var modeDirect: TextView
    private lateinit var modeBypass: TextView
    private lateinit var locTrigger: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, state: Bundle?) {
        powerBtn = view.findViewById(R.id.powerBtn)
        statusRing = view.findViewById(R.id.statusRing)
        homeStatus = view.findViewById(R.id.homeStatus)
        pingValue = view.findViewById(R.id.pingValue)
        homeServer = view.findViewById(R.id.homeServer)
        modeDirect = view.findViewById(R.id.modeDirect)
        modeBypass = view.findViewById(R.id.modeBypass)
        locTrigger = view.findViewById(R.id.locTrigger)

        powerBtn.setOnClickListener { host?.togglePower() }
        modeDirect.setOnClickListener { host?.setMode(WayMode.DIRECT) }
        modeBypass.setOnClickListener { host?.setMode(WayMode.BYPASS) }
        locTrigger.setOnClickListener { showLocationPicker() }

        // With no host, the defaults are DIRECT mode, disconnected, an empty status and a ping of
        // -1, which setPing renders as a dash.
        applyMode(host?.currentMode() ?: WayMode.DIRECT)
        applyConnected(host?.isConnected() ?: false)
        setStatusText(host?.lastStatusText() ?: "")
        setPing(host?.lastPingMs() ?: -1)
        updateServerLabel()
    }

    override fun onResume() {
        super.onResume()
        // The host receives live updates only between onResume and onPause.
        host?.homeFragment = this
    }

    override fun onPause() {
        // The identity check stops an older instance that pauses late from unregistering a newer
        // instance that has already resumed.
        if (host?.homeFragment === this) host?.homeFragment = null
        super.onPause()
    }

    fun applyMode(mode: WayMode) {
        val direct = mode == WayMode.DIRECT
        modeDirect.setBackgroundResource(if (direct) R.drawable.pill_thumb else 0)
        modeDirect.setTextColor(
            resources.getColor(if (direct) R.color.way_accent_ink else R.color.way_muted, null))
        modeBypass.setBackgroundResource(if (!direct) R.drawable.pill_thumb else 0)
        modeBypass.setTextColor(
            resources.getColor(if (!direct) R.color.way_accent_ink else R.color.way_muted, null))
    }

    /**
     * There are three ring states: connected uses the on ring, not connected but desired uses the
     * connecting ring, and anything else uses the off ring. The label offers disconnect in both
     * the connected and the desired case.
     */
    fun applyConnected(on: Boolean) {
        val desired = host?.isDesired() ?: false
        powerBtn.setBackgroundResource(
            when {
                on -> R.drawable.power_ring_on
                desired -> R.drawable.power_ring_connecting
                else -> R.drawable.power_ring_off
            })
        statusRing.setText(if (on || desired) R.string.disconnect_action else R.string.connect_action)
    }

    fun setStatusText(text: String) {
        homeStatus.text = text
    }

    /**
     * A negative value means no measurement: -1 shows the dash string, while 42 formats
     * ping_label_ms with 42.
     */
    fun setPing(ms: Int) {
        pingValue.text = if (ms < 0) getString(R.string.ping_label_dash)
        else getString(R.string.ping_label_ms, ms)
    }

    /**
     * If the selected id matches no server in the current list, including when it is empty, the
     * label falls back to loc_auto.
     */
    fun updateServerLabel() {
        val selected = host?.currentServerId().orEmpty()
        val server = host?.currentServers().orEmpty().find { it.id == selected }
        homeServer.text = server?.let { "${it.name} · ${it.country}" } ?: getString(R.string.loc_auto)
    }

    private fun showLocationPicker() {
        val servers = host?.currentServers().orEmpty()
        val selected = host?.currentServerId().orEmpty()
        // items and ids are parallel lists, so the menu index i selects ids[i].
        val items = mutableListOf<DropdownMenu.Item>()
        val ids = mutableListOf<String>()
        // The automatic entry always sits at index 0 with an empty id and is checked when the
        // selected id is empty.
        items.add(DropdownMenu.Item(getString(R.string.loc_auto), null, selected.isEmpty()))
        ids.add("")
        servers.forEach {
            items.add(
                DropdownMenu.Item(
                    "${it.name} · ${it.country}",
                    getString(if (it.online) R.string.loc_online else R.string.loc_offline),
                    it.id == selected))
            ids.add(it.id)
        }
        // Tapping the third row (i = 2) passes the id of the second server to the host. The label
        // is then refreshed at once instead of waiting for a push from the host.
        DropdownMenu.show(requireContext(), locTrigger, items) { i ->
            host?.setServer(ids[i])
            updateServerLabel()
        }
    }
}
