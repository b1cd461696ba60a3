/*
 * Drives WlbController against WlbStubServer under Robolectric and checks which Listener calls
 * each server answer produces. Recorder turns every callback into a string event. Because the
 * controller answers asynchronously, awaitEvent polls until an event with the wanted prefix
 * appears. Each test starts from the account that setUp activates. It then changes that account's
 * fields or the server's switches to provoke one case.
 */
package bypass.whitelist

import bypass.whitelist.util.Prefs
import bypass.whitelist.util.WayMode
import bypass.whitelist.way.RendezvousClient
import bypass.whitelist.way.SingBoxConfig
import bypass.whitelist.way.TokenStore
import bypass.whitelist.way.WlbApi
import bypass.whitelist.way.WlbController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.WlbStubServer

/** WlbController against the activation server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started in a field initializer, so each test instance gets its own server, and tearDown
     * stops it.
     */
    private val server = WlbStubServer().start()
    private lateinit var acc: WlbStubServer.Account

    /**
     * Each event begins with a word naming its callback, so tests can match with startsWith. The
     * last DirectCreds is kept so its fields can be checked.
     */
    private class Recorder : WlbController.Listener {
        val events = mutableListOf<String>()
        var creds: SingBoxConfig.DirectCreds? = null
        override fun onStatus(text: String) { events += "status $text" }
        override fun onLeaseBypass(joinLink: String, lease: WlbApi.Lease?) { events += "bypass $joinLink" }
        override fun onLeaseDirect(creds: SingBoxConfig.DirectCreds) { events += "direct"; this.creds = creds }
        override fun onError(message: String) { events += "error $message" }
        override fun onQuotaExceeded() { events += "quota" }
        override fun onPaymentRequired(paidUntil: Long, paylink: String) { events += "payment $paylink" }
        override fun onDeviceLimit(limit: Int) { events += "limit $limit" }
        override fun onServers(servers: List<WlbApi.ServerInfo>) { events += "servers ${servers.map { it.id }}" }
        override fun onSubscriptionInfo(status: WlbApi.Status) { events += "sub ${status.isActive}" }
        override fun onSubscriptionError(message: String) { events += "suberror $message" }
    }

    private val rec = Recorder()
    private val ctrl = WlbController(app, rec)

    @Before fun setUp() { acc = activate(app, server) }

    @After fun tearDown() = server.stop()

    /**
     * The default wait is 15 s. Matching is by prefix, so "bypass" alone matches any join link.
     */
    private fun awaitEvent(prefix: String, timeoutMs: Long = 15000) = awaitUntil(timeoutMs) { rec.events.any { it.startsWith(prefix) } }

    @Test
    fun leasesInBothModesWithAndWithoutAChosenServer() {
        ctrl.start(WayMode.DIRECT)
        awaitEvent("direct")
        assertEquals("127.0.0.1", rec.creds!!.address)
        assertEquals(443, rec.creds!!.vlessPort)
        // The session's device id must be registered on the account, which shows that start sends
        // it.
        assertTrue(acc.devices.containsKey(server.sessions.values.single().deviceUid))
        ctrl.stop()
        // stop must end the session on the server before the next lease is taken.
        awaitUntil { server.sessions.isEmpty() }

        // A chosen server id is honoured: the BYPASS session must land on node nl1.
        Prefs.preferredServer = "nl1"
        ctrl.start(WayMode.BYPASS)
        awaitEvent("bypass ${server.url}/call/")
        assertEquals("nl1", server.sessions.values.single().node.id)
    }

    @Test
    fun fallsBackToWorkersThenToRendezvous() {
        ctrl.fetchServers()
        awaitEvent("servers")
        // With leasing down, the controller shows three picking-server statuses (attempts 1 to 3
        // of 4), then the worker fallback status, and still gets a direct lease.
        server.leaseDown = true
        ctrl.start(WayMode.DIRECT)
        awaitEvent("direct")
        for (attempt in 1..3) assertTrue("status " + app.getString(R.string.status_picking_server, attempt, 4) in rec.events)
        assertTrue("status " + app.getString(R.string.status_admin_down_worker_fallback) in rec.events)
        assertEquals("127.0.0.1", rec.creds!!.address) // the worker's host: its answer has none

        // With the workers down too, the rendezvous list is the last source, and its first link
        // must become the join link.
        server.nodes.forEach { it.workerUp = false }
        RendezvousClient.url = "${server.url}/rendezvous"
        ctrl.start(WayMode.BYPASS)
        awaitEvent("bypass ${server.rendezvousLinks[0]}")
    }

    @Test
    fun serverListIsCachedWithTheRotatedToken() {
        // After the token is rotated on the server, fetchServers must store the new token in
        // TokenStore and cache the raw subscription answer in Prefs.
        val fresh = server.rotateToken(acc)
        ctrl.fetchServers()
        awaitEvent("servers [de1, nl1]")
        assertEquals(fresh, TokenStore.get(app).token)
        assertTrue(Prefs.cachedSubJson.contains("worker_lease_url"))
    }

    @Test
    fun subscriptionStatusAndItsErrors() {
        ctrl.refreshSubscriptionStatus()
        awaitEvent("sub true")
        // Setting paidUntil to 1 must report an inactive subscription. An unknown token must
        // produce the reactivation-needed error instead of a status.
        acc.paidUntil = 1
        ctrl.refreshSubscriptionStatus()
        awaitEvent("sub false")
        TokenStore.get(app).save("unknown", server.url)
        ctrl.refreshSubscriptionStatus()
        awaitEvent("suberror " + app.getString(R.string.sub_reactivation_needed))
    }

    @Test
    fun serverRefusalsReachTheirListenerCalls() {
        // Each refusal is set up in turn on the same account. Unpaid must call onPaymentRequired
        // with a pay link. Traffic at its limit (10 of 10) must call onQuotaExceeded. A device
        // limit of 0 with no devices must call onDeviceLimit(0). An unknown token must call
        // onError with the activation-invalid text.
        acc.paidUntil = 1
        ctrl.start(WayMode.DIRECT)
        awaitEvent("payment ${server.url}/pay/")

        // Long.MAX_VALUE keeps the account paid, so only the quota case applies next.
        acc.paidUntil = Long.MAX_VALUE
        acc.trafficLimit = 10
        acc.trafficUsed = 10
        ctrl.start(WayMode.DIRECT)
        awaitEvent("quota")

        acc.deviceLimit = 0
        acc.devices.clear()
        ctrl.start(WayMode.DIRECT)
        awaitEvent("limit 0")

        TokenStore.get(app).save("unknown", server.url)
        ctrl.start(WayMode.BYPASS)
        awaitEvent("error " + app.getString(R.string.status_activation_invalid))
    }

    /** Heartbeats (60 s) and usage ticks (45 s) of three controllers, in one wait. */
    @Test
    fun heartbeatAndUsageTickAnswers() {
        // Three controllers run at once: ctrl in BYPASS on acc, dead in BYPASS on a second
        // account, and tick in DIRECT on a third.
        ctrl.start(WayMode.BYPASS)
        awaitEvent("bypass")
        val deadRec = Recorder()
        val dead = WlbController(app, deadRec)
        val deadAcc = activate(app, server)
        dead.start(WayMode.BYPASS)
        awaitUntil { deadRec.events.any { it.startsWith("bypass") } }
        val tickRec = Recorder()
        val tick = WlbController(app, tickRec)
        val tickAcc = activate(app, server)
        tick.start(WayMode.DIRECT)
        awaitUntil { tickRec.events.any { it.startsWith("direct") } }
        TokenStore.get(app).save(deadAcc.token, server.url) // the dead session's lease is taken again

        acc.trafficLimit = 1000
        // 600 up plus 600 down goes over the 1000 limit. The next usage tick must report 1200 and
        // bring onQuotaExceeded to ctrl.
        ctrl.addBypassBytes(600, 600)
        // Removing the other accounts' "vk" sessions on the server breaks dead's heartbeat. dead
        // must report connection lost and lease again, which gives a second "bypass" event.
        server.sessions.values.removeIf { it.account !== acc && it.platform == "vk" }
        // tick's account is already at its limit, so its next usage tick must answer with quota.
        tickAcc.trafficLimit = 10
        tickAcc.trafficUsed = 10
        // 70 s is long enough for one 60 s heartbeat and one 45 s usage tick.
        awaitUntil(70000) {
            "quota" in rec.events && "quota" in tickRec.events && deadRec.events.count { it.startsWith("bypass") } == 2
        }
        assertEquals(1200, acc.trafficUsed)
        assertTrue("status " + app.getString(R.string.status_connection_lost) in deadRec.events)
    }
}
