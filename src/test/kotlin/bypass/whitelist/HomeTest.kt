/*
 * Drives the home screen of MainActivity against WlbStubServer, with the account activated and
 * sing-box installed in setUp before main is first touched, so the activity starts out activated.
 * One test covers the power button's ring states and a full direct connect and disconnect. The
 * other covers the location picker, the switch to bypass mode with its JoinCallFragment, and
 * traffic reported through the heartbeat. After each step the tests check what shows on screen, in
 * Prefs and in the server's sessions. tearDown stops the server and kills leftover sing-box
 * processes.
 */
package bypass.whitelist

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import bypass.whitelist.tunnel.DirectController
import bypass.whitelist.tunnel.TunnelVpnService
import bypass.whitelist.ui.JoinCallFragment
import bypass.whitelist.util.Prefs
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.WlbStubServer

/** The home screen against the activation server stand-in, with the sing-box stand-in installed. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test gets a new instance of this class, and so its own server on a free port.
     */
    private val server = WlbStubServer().start()
    private lateinit var acc: WlbStubServer.Account
    /**
     * Lazy so that the activity is built only after setUp has saved the token.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Before
    fun setUp() {
        acc = activate(app, server)
        installSingBox(app)
    }

    @After
    fun tearDown() {
        server.stop()
        ProcessHandle.current().descendants().forEach { it.destroy() }
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = main.findViewById<View>(id).performClick()
    /**
     * The resource id that the power button's background was inflated from, so ring states compare
     * as drawable ids.
     */
    private fun ring() = shadowOf(main.findViewById<View>(R.id.powerBtn).background).createdFromResId
    /** The user answers the VPN consent dialog with OK. */
    private fun grantVpn() = shadowOf(main).nextStartedActivityForResult.let {
        // Pops the pending consent request, so a request must already be pending, and feeds
        // RESULT_OK back to the activity.
        shadowOf(main).receiveResult(it.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun powerConnectsAndDisconnectsInDirectMode() {
        assertEquals(R.drawable.power_ring_off, ring())
        click(R.id.powerBtn)
        // The connecting ring must show right after the click, before any network answer arrives.
        assertEquals(R.drawable.power_ring_connecting, ring())
        awaitUntil { main.isConnected() }
        assertEquals(main.getString(R.string.status_protected), text(R.id.homeStatus))
        assertEquals(R.drawable.power_ring_on, ring())
        assertEquals(main.getString(R.string.disconnect_action), text(R.id.statusRing))
        // de1.example.net follows from the server's SNI rule "${node.id}.example.net" and the
        // automatic choice of the first online node, de1.
        val config = File(app.filesDir, "singbox-config.json").readText()
        assertTrue(config.contains("\"server_name\":\"de1.example.net\"") && config.contains("\"listen_port\":${DirectController.SINGBOX_SOCKS_PORT}"))
        assertTrue(singBoxRunning())
        // Consent is answered once the tunnel is up, and only then is TunnelVpnService expected to
        // start.
        grantVpn()
        assertEquals(TunnelVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        awaitUntil { text(R.id.pingValue) != main.getString(R.string.ping_label_dash) }

        click(R.id.powerBtn)
        // Disconnecting must be synchronous for the process, status, ping and VPN service, while
        // the release of the session on the server is awaited.
        assertFalse(main.isConnected() || singBoxRunning())
        assertEquals(main.getString(R.string.status_idle), text(R.id.homeStatus))
        assertEquals(main.getString(R.string.ping_label_dash), text(R.id.pingValue))
        assertEquals(TunnelVpnService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        awaitUntil { server.sessions.isEmpty() }
    }

    @Test
    fun pickedLocationAndBypassModeWithItsHeartbeat() {
        // With de1 offline it must still be listed, so the list keeps two servers.
        server.nodes[0].online = false
        awaitUntil { main.currentServers().size == 2 }
        click(R.id.locTrigger)
        val rows = shadowOf(app).latestPopupWindow.contentView as LinearLayout
        // Three rows: the automatic choice, then de1 marked offline and nl1 marked online.
        assertEquals(3, rows.childCount)
        val row = { i: Int, id: Int -> (rows.getChildAt(i).findViewById<TextView>(id)).text.toString() }
        assertEquals(main.getString(R.string.loc_auto), row(0, R.id.rowLabel))
        assertEquals(main.getString(R.string.loc_offline), row(1, R.id.rowMeta))
        assertEquals(main.getString(R.string.loc_online), row(2, R.id.rowMeta))
        rows.getChildAt(2).performClick()
        assertEquals("nl1", Prefs.preferredServer)
        // The label is the node's name and country joined, Amsterdam and NL.
        assertEquals("Amsterdam · NL", text(R.id.homeServer))

        click(R.id.powerBtn)
        awaitUntil { main.isConnected() }
        grantVpn()
        // Switching mode while connected must reconnect, and the new VPN needs a second consent.
        click(R.id.modeBypass)
        assertEquals(main.getString(R.string.status_changing_mode), text(R.id.homeStatus))
        awaitUntil { main.isConnected() }
        grantVpn()
        val join = main.supportFragmentManager.findFragmentById(R.id.joinFragmentContainer) as JoinCallFragment
        // After the switch only the bypass lease may remain, on nl1 as picked, and with platform
        // vk from the ?platform=vk worker URL that /v1/sub lists.
        val session = server.sessions.values.single()
        assertEquals("vk" to "nl1", session.platform to session.node.id)
        assertTrue(join.joinLink.startsWith("${server.url}/call/"))
        assertEquals(main.getString(R.string.status_protected), text(R.id.homeStatus))
        // Pops every queued service start until none is left.
        val vpnStarts = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }
        assertEquals(2, vpnStarts.count { it == TunnelVpnService::class.java.name }) // direct, then bypass

        main.onBypassBytes(1000, 500)
        // The server adds bytes only when a heartbeat carries them, so 1000 + 500 = 1500 can take
        // up to the long timeout to arrive.
        awaitUntil(70000) { acc.trafficUsed == 1500L }

        click(R.id.powerBtn)
        // Disconnecting must remove the join fragment and release the session.
        assertNull(main.supportFragmentManager.findFragmentById(R.id.joinFragmentContainer))
        awaitUntil { server.sessions.isEmpty() }
    }
}
