/*
 * Robolectric tests for direct mode below the screens, in four parts. They check the JSON that
 * SingBoxConfig builds for both protocols and the start/stop life of DirectController, whose
 * outcome arrives through its log and status callbacks. They also check the start paths through
 * BootReceiver and AutoConnectService, and TunnelVpnService passing its interface and SOCKS port
 * to Tun2Socks. ShadowVpnBuilder replaces VpnService.Builder so that establish yields a usable
 * descriptor on the host. Each test ends by killing every child process, so a sing-box left
 * running cannot hold the fixed SOCKS port for the next test.
 */
package bypass.whitelist

import android.app.Notification
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import bypass.whitelist.tunnel.AutoConnectService
import bypass.whitelist.tunnel.BootReceiver
import bypass.whitelist.tunnel.DirectController
import bypass.whitelist.tunnel.Tun2Socks
import bypass.whitelist.tunnel.TunnelVpnService
import bypass.whitelist.tunnel.VpnStatus
import bypass.whitelist.util.Prefs
import bypass.whitelist.way.SingBoxConfig
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import stubs.WlbStubServer

/** The device's VPN stack, which the host lacks: the interface is a file, and left-out apps are kept. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * The Builder instance being shadowed, returned from the shadowed methods so that calls can
     * still be chained.
     */
    @RealObject private lateinit var builder: VpnService.Builder

    /**
     * Records each excluded package name in the shared companion list and hands back the real
     * builder.
     */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }

    /**
     * No tun device exists on the host, so a temporary file opened read-write supplies a real
     * descriptor; the VPN service test relies on this to see a tun fd of zero or more.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    /**
     * One list shared by every builder instance; nothing in this file clears it, so the VPN
     * service test sees every exclusion made in its sandbox.
     */
    companion object { val disallowed = mutableListOf<String>() }
}

/** Direct mode below the screens: the sing-box config and process, the VPN service, auto-connect. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class DirectTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Positional fields as the assertions below read them back: host, vless uuid, hysteria2
     * password, reality public key, short id, SNI, flow, vless port 443 and hysteria2 port 8443;
     * the last value is the protocol that copy(protocol = ...) switches.
     */
    private val creds = SingBoxConfig.DirectCreds(
        "node.example.net", "uuid-1", "hy2-secret", "pubkey", "ab12", "sni.example.net", "xtls-rprx-vision",
        443, 8443, "local", "vless")

    /**
     * Destroys every descendant of the test JVM, which covers each sing-box binary that
     * DirectController started.
     */
    @After fun tearDown() = ProcessHandle.current().descendants().forEach { it.destroy() }

    @Test
    fun configCarriesTheCredsOfEitherProtocol() {
        // Arguments after the creds are the SOCKS listen port and the geoip, geosite and cache
        // file paths; the assertions trace 1089 into the inbound and the last two paths into
        // rule_set[1] and cache_file.
        val vless = SingBoxConfig.build(creds, 1089, "/geoip.srs", "/geosite.srs", "/cache.db")
        val inbound = vless.getJSONArray("inbounds").getJSONObject(0)
        // Joining the fields into one string lets a single assertion cover them all, and a failure
        // shows every value at once.
        assertEquals("socks 127.0.0.1 1089", "${inbound["type"]} ${inbound["listen"]} ${inbound["listen_port"]}")
        val out = vless.getJSONArray("outbounds").getJSONObject(0)
        val tls = out.getJSONObject("tls")
        assertEquals("vless node.example.net 443 uuid-1 xtls-rprx-vision sni.example.net pubkey ab12",
            "${out["type"]} ${out["server"]} ${out["server_port"]} ${out["uuid"]} ${out["flow"]} ${tls["server_name"]} " +
                "${tls.getJSONObject("reality")["public_key"]} ${tls.getJSONObject("reality")["short_id"]}")
        val route = vless.getJSONObject("route")
        assertEquals("/geosite.srs", route.getJSONArray("rule_set").getJSONObject(1)["path"])
        assertEquals("direct", route.getJSONArray("rules").getJSONObject(0)["outbound"])
        assertEquals("/cache.db", vless.getJSONObject("experimental").getJSONObject("cache_file")["path"])

        // Only the protocol changes, yet the outbound switches to port 8443 and the hy2 password,
        // so build picks its fields per protocol.
        val hy2 = SingBoxConfig.build(creds.copy(protocol = "hysteria2"), 1089, "/a", "/b", "/c")
            .getJSONArray("outbounds").getJSONObject(0)
        assertEquals("hysteria2 8443 hy2-secret", "${hy2["type"]} ${hy2["server_port"]} ${hy2["password"]}")
    }

    @Test
    fun singBoxMissingBusyPortAndLostProcess() {
        // The lists accept appends from another thread while awaitUntil reads them on the test
        // thread.
        val logs = CopyOnWriteArrayList<String>()
        val statuses = CopyOnWriteArrayList<VpnStatus>()
        val direct = DirectController(app, { logs += it }, { statuses += it })
        // No binary has been installed yet, so start is expected to log the error before it
        // returns and to leave nothing running.
        direct.start(creds)
        assertTrue("sing-box binary not found" in logs)
        assertFalse(direct.isRunning)

        installSingBox(app)
        ServerSocket(DirectController.SINGBOX_SOCKS_PORT.toInt(), 1, InetAddress.getByName("127.0.0.1")).use {
            direct.start(creds)
            awaitUntil { VpnStatus.PORT_BUSY in statuses }
        }
        direct.start(creds)
        awaitUntil { VpnStatus.TUNNEL_ACTIVE in statuses }
        // A successful start stores the sing-box port in Prefs.socksPort, the value
        // TunnelVpnService later hands to Tun2Socks.
        assertEquals(DirectController.SINGBOX_SOCKS_PORT, Prefs.socksPort)
        // Killing the process from outside must be noticed and reported as TUNNEL_LOST.
        ProcessHandle.current().descendants().forEach { it.destroy() }
        awaitUntil { VpnStatus.TUNNEL_LOST in statuses }
    }

    @Test
    fun restartKeepsTheNewTunnelAndAnEarlyStopLeavesNoProcess() {
        val statuses = CopyOnWriteArrayList<VpnStatus>()
        val direct = DirectController(app, {}, { statuses += it })
        installSingBox(app)
        direct.start(creds)
        awaitUntil { VpnStatus.TUNNEL_ACTIVE in statuses }
        // A second start replaces the running tunnel; the 1.5 s wait gives a stray TUNNEL_LOST
        // from the old process time to appear, and only two TUNNEL_ACTIVE may be recorded.
        direct.start(creds)
        Thread.sleep(1500)
        assertEquals(listOf(VpnStatus.TUNNEL_ACTIVE, VpnStatus.TUNNEL_ACTIVE), statuses)

        // A stop issued right after start, before the tunnel is up, must still leave no sing-box
        // alive a second later.
        direct.start(creds)
        direct.stop()
        Thread.sleep(1000)
        assertFalse(singBoxRunning())
    }

    @Test
    fun autoConnectRunsOnlyForAnActiveAccount() {
        val server = WlbStubServer().start()
        val acc = activate(app, server)
        installSingBox(app)
        // create then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1.
        Robolectric.buildService(AutoConnectService::class.java).create().startCommand(0, 1)
        // The service starts TunnelVpnService only after its own background work, so the test
        // polls; the next line pops that start from the queue.
        awaitUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(TunnelVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // WlbStubServer stores platform "direct" for a lease made with type=direct, and single()
        // demands exactly one lease.
        assertEquals("direct", server.sessions.values.single().platform)
        assertTrue(singBoxRunning())

        // A paidUntil of 1 (epoch seconds) makes isActive false on the server; the sessions are
        // cleared so that any new lease would show.
        acc.paidUntil = 1
        server.sessions.clear()
        val idle = Robolectric.buildService(AutoConnectService::class.java).create().startCommand(0, 1).get()
        awaitUntil { shadowOf(idle).isStoppedBySelf }
        // The earlier start was already popped, so null means this run started nothing.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(server.sessions.isEmpty())
        server.stop()
    }

    @Test
    fun bootStartsAutoConnectOnlyWhenEnabled() {
        // With connectOnStart not yet set, the boot broadcast must start nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        Prefs.connectOnStart = true
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(AutoConnectService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun vpnServiceHandsTheInterfaceToTheEngineAndClosesIt() {
        // The service reads this port and passes it to Tun2Socks.start together with the
        // descriptor from the shadowed establish.
        Prefs.setSocksPort(1089)
        val controller = Robolectric.buildService(TunnelVpnService::class.java).create().startCommand(0, 1)
        // The service must go to the foreground with the VPN title and a disconnect action as its
        // first action.
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_vpn_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_disconnect), notification.actions[0].title)
        assertEquals(1089L, Tun2Socks.socksPort)
        assertTrue(Tun2Socks.tunFd >= 0)
        assertEquals(listOf(app.packageName), ShadowVpnBuilder.disallowed)
        // destroy runs onDestroy, which must stop Tun2Socks so that its tunFd returns to -1.
        controller.destroy()
        assertEquals(-1, Tun2Socks.tunFd)
    }
}
