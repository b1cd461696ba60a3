/*
 * Hosts the three tabs and owns the connection state, which recreated fragments read back through
 * the getters. A power toggle or a mode change goes through connect, which asks WlbController for
 * a lease. The controller's callbacks either attach a JoinCallFragment for the call path or start
 * DirectController for sing-box, and both paths report back through onJoinStatus. TUNNEL_ACTIVE
 * marks the link as connected and starts a ping. Failure statuses, listener errors and server
 * refusals all end in stopWith, which tears everything down through disconnect.
 */
package bypass.whitelist

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import bypass.whitelist.tunnel.DirectController
import bypass.whitelist.tunnel.TunnelVpnService
import bypass.whitelist.tunnel.VpnStatus
import bypass.whitelist.ui.HomeFragment
import bypass.whitelist.ui.JoinCallFragment
import bypass.whitelist.ui.JoinFragmentHost
import bypass.whitelist.ui.SettingsFragment
import bypass.whitelist.ui.SubscriptionFragment
import bypass.whitelist.util.LocaleHelper
import bypass.whitelist.util.Prefs
import bypass.whitelist.util.WayMode
import bypass.whitelist.way.SingBoxConfig
import bypass.whitelist.way.TokenStore
import bypass.whitelist.way.WlbApi
import bypass.whitelist.way.WlbController
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.InetAddress

/**
 * Главный экран: три вкладки, состояние подключения, которое пересозданные фрагменты забирают
 * обратно, и ответы WlbController, DirectController и потока входа в звонок.
 */
class MainActivity : AppCompatActivity(), WlbController.Listener, JoinFragmentHost {

    // Фрагменты регистрируются здесь, пока показаны (onResume .. onPause).
    var homeFragment: HomeFragment? = null
    var settingsFragment: SettingsFragment? = null
    var subFragment: SubscriptionFragment? = null

    /**
     * Both stay unset when onCreate sends an unactivated device to activation, so onDestroy checks
     * isInitialized before disconnecting.
     */
    private lateinit var controller: WlbController
    private lateinit var direct: DirectController
    /**
     * Work from background threads (ping results, DirectController statuses, log lines) is posted
     * through this main-looper handler before it touches views or state.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Held only in memory, so a recreated activity starts again in DIRECT.
     */
    private var mode = WayMode.DIRECT
    /**
     * desired is the user's wish and gates every late callback. connected turns true only on the
     * first TUNNEL_ACTIVE. After connect, for example, desired is true and connected stays false
     * until the tunnel reports.
     */
    private var desired = false
    private var connected = false
    private var statusText = ""
    /**
     * -1 means no measurement, and the same value is passed to HomeFragment.setPing.
     */
    private var pingMs = -1
    private var servers: List<WlbApi.ServerInfo> = emptyList()
    private var subStatus: WlbApi.Status? = null
    /**
     * Empty until onPaymentRequired supplies one. While it is empty, openBot uses BOT_URL instead.
     */
    private var paylink = ""

    /**
     * requestVpn launches this when the system asks for user consent. The tunnel service starts
     * only on RESULT_OK, so a refusal starts nothing.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) startTunnel()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A device without both a token and a base URL never builds the main layout. It goes to
        // ActivationActivity, and this instance finishes.
        if (!TokenStore.get(this).isActivated()) {
            showActivation()
            return
        }
        setContentView(R.layout.activity_main)
        controller = WlbController(this, this)
        // The status callback is posted to the main looper, so onJoinStatus always reads and
        // writes the state fields on that thread.
        direct = DirectController(this, { appendLog(it) }, { s -> ui.post { onJoinStatus(s) } })
        statusText = getString(R.string.status_idle)
        findViewById<BottomNavigationView>(R.id.bottomNav).setOnItemSelectedListener {
            showTab(it.itemId)
            true
        }
        // On recreation the fragment manager restores the shown tab, so HomeFragment is added only
        // on a fresh start.
        if (savedInstanceState == null) showTab(R.id.navHome)
        // Requested on every creation. The answer arrives through onServers.
        controller.fetchServers()
    }

    override fun onDestroy() {
        // The connection belongs to this activity: a rebuilt one starts disconnected, so nothing is
        // left running behind it.
        if (::controller.isInitialized && desired) disconnect()
        super.onDestroy()
    }

    private fun showTab(itemId: Int) {
        // Each selection builds a new fragment. Any id not matched here, navHome included, falls
        // through to HomeFragment.
        val fragment: Fragment = when (itemId) {
            R.id.navSub -> SubscriptionFragment()
            R.id.navSettings -> SettingsFragment()
            else -> HomeFragment()
        }
        supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commit()
    }

    /**
     * Finishing means Back cannot return to a main screen that has no token.
     */
    private fun showActivation() {
        startActivity(Intent(this, ActivationActivity::class.java))
        finish()
    }

    // --- Состояние для фрагментов ---

    fun currentMode() = mode
    fun isConnected() = connected
    fun isDesired() = desired
    fun lastStatusText() = statusText
    fun lastPingMs() = pingMs
    fun currentServerId() = Prefs.preferredServer
    fun currentServers() = servers
    fun lastSubscriptionStatus() = subStatus

    /**
     * versionName can be null, and orEmpty turns that into an empty string.
     */
    fun appVersionName(): String =
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()

    /**
     * Only the label is refreshed here. The chosen id takes effect when controller.start next
     * runs.
     */
    fun setServer(id: String) {
        Prefs.preferredServer = id
        homeFragment?.updateServerLabel()
    }

    fun refreshSubscription() = controller.refreshSubscriptionStatus()

    /**
     * disconnect leaves statusText as it is, so the off path sets the idle text itself. The on
     * path picks a status string by mode.
     */
    fun togglePower() {
        if (desired) {
            disconnect()
            onStatus(getString(R.string.status_idle))
        } else {
            connect(if (mode == WayMode.DIRECT) R.string.status_connecting_direct else R.string.status_connecting_vk)
        }
    }

    /**
     * Choosing the current mode does nothing. A change while desired reconnects at once in the new
     * mode. A change while idle only updates the screen.
     */
    fun setMode(newMode: WayMode) {
        if (newMode == mode) return
        mode = newMode
        homeFragment?.applyMode(newMode)
        if (desired) {
            disconnect()
            connect(R.string.status_changing_mode)
        }
    }

    /**
     * connected is cleared before controller.start, so the "already connected" check in
     * onJoinStatus does not drop the new attempt's TUNNEL_ACTIVE.
     */
    private fun connect(statusRes: Int) {
        desired = true
        connected = false
        onStatus(getString(statusRes))
        homeFragment?.applyConnected(false)
        controller.start(mode)
    }

    /** Останавливает аренду, sing-box, поток входа в звонок и VPN-сервис. */
    private fun disconnect() {
        // desired is cleared first, so any lease or join status posted after teardown sees it and
        // returns.
        desired = false
        connected = false
        pingMs = -1
        controller.stop()
        direct.stop()
        // commitNow removes the join fragment at once rather than later, so it is gone before a
        // reconnect in the same call, as in setMode.
        supportFragmentManager.findFragmentById(R.id.joinFragmentContainer)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        // Stopping TunnelVpnService leads to its onDestroy, which stops Tun2Socks and closes the
        // interface.
        stopService(Intent(this, TunnelVpnService::class.java))
        homeFragment?.applyConnected(false)
        homeFragment?.setPing(-1)
    }

    /** Disconnects, shows why, and posts the matching notification when there is one. */
    private fun stopWith(text: String, notifRes: Int? = null) {
        // The status is set after disconnect, so the given reason is what stays on screen.
        disconnect()
        onStatus(text)
        notifRes?.let { notifyEvent(it) }
    }

    private fun startTunnel() {
        startService(Intent(this, TunnelVpnService::class.java))
    }

    fun openBot() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paylink.ifEmpty { BOT_URL })))
    }

    /**
     * The api and uid are read before clear, because clear removes the token and base URL that the
     * delete request needs. The server call runs on its own thread and does not hold up the local
     * reset.
     */
    fun resetActivation() {
        if (desired) disconnect()
        val store = TokenStore.get(this)
        val api = WlbApi(store.baseUrl, store.token)
        val uid = store.deviceUid(this)
        Thread {
            try {
                api.deleteDevice(uid)
            } catch (_: Exception) {
                // The device is dropped locally even when the server is out of reach.
            }
        }.start()
        store.clear()
        showActivation()
    }

    private fun measurePing() {
        val host = controller.pingHost() ?: return
        Thread {
            val ms = try {
                val t0 = System.nanoTime()
                // isReachable waits up to 3000 ms. The elapsed nanoseconds divided by 1 000 000
                // give milliseconds, so 42 000 000 ns becomes 42. An unreachable host or any
                // exception gives -1.
                if (InetAddress.getByName(host).isReachable(3000)) ((System.nanoTime() - t0) / 1_000_000).toInt() else -1
            } catch (_: Exception) { -1 }
            ui.post {
                // The result is dropped if the link went down meanwhile, so a late ping never
                // appears on a disconnected screen.
                if (connected) {
                    pingMs = ms
                    homeFragment?.setPing(ms)
                }
            }
        }.start()
    }

    private fun notifyEvent(textRes: Int) {
        // When the user turns notifications off, event notifications are skipped entirely. The
        // channel is created on each call, and creating an existing channel again keeps it.
        if (!Prefs.notifications) return
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(EVENTS_CHANNEL, "WAY VPN", NotificationManager.IMPORTANCE_DEFAULT))
        // Every event uses one id, so each new event replaces the previous notification. That id
        // is 3, not the VPN service's 1, so the foreground notification is never replaced.
        nm.notify(EVENTS_NOTIFICATION_ID, Notification.Builder(this, EVENTS_CHANNEL)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(textRes))
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .build())
    }

    // --- WlbController.Listener ---

    override fun onStatus(text: String) {
        // Stored so that a fragment created later can show it through lastStatusText.
        statusText = text
        homeFragment?.setStatusText(text)
    }

    override fun onLeaseBypass(joinLink: String, lease: WlbApi.Lease?) {
        // A lease that arrives after the user turned the connection off is ignored. onLeaseDirect
        // applies the same guard.
        if (!desired) return
        supportFragmentManager.beginTransaction()
            .replace(R.id.joinFragmentContainer, JoinCallFragment.newInstance(joinLink))
            .commit()
    }

    override fun onLeaseDirect(creds: SingBoxConfig.DirectCreds) {
        if (desired) direct.start(creds)
    }

    override fun onError(message: String) = stopWith(message)

    override fun onQuotaExceeded() =
        stopWith(getString(R.string.status_quota_exceeded_renew), R.string.notif_quota)

    /**
     * paidUntil is not used. Only the link is kept, for openBot.
     */
    override fun onPaymentRequired(paidUntil: Long, paylink: String) {
        this.paylink = paylink
        stopWith(getString(R.string.status_sub_expired_renew), R.string.notif_sub_expired)
    }

    override fun onDeviceLimit(limit: Int) {
        // The connection is torn down before the dialog appears. The dialog's positive button
        // opens the paylink or BOT_URL.
        stopWith(getString(R.string.device_limit_heading))
        AlertDialog.Builder(this)
            .setTitle(R.string.device_limit_heading)
            .setMessage(getString(R.string.device_limit_body, limit))
            .setPositiveButton(R.string.device_limit_open_bot) { _, _ -> openBot() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onServers(servers: List<WlbApi.ServerInfo>) {
        this.servers = servers
        homeFragment?.updateServerLabel()
    }

    override fun onSubscriptionInfo(status: WlbApi.Status) {
        subStatus = status
        subFragment?.render(status)
    }

    override fun onSubscriptionError(message: String) {
        subFragment?.showError(message)
    }

    // --- JoinFragmentHost ---

    override fun requestVpn() {
        // prepare returns null once consent is already granted, and then the tunnel starts
        // directly. Otherwise the consent screen opens and vpnPermission continues from there.
        val consent = VpnService.prepare(this)
        if (consent != null) vpnPermission.launch(consent)
        else startTunnel()
    }

    override fun onJoinStatusText(text: String) = onStatus(text)

    override fun onJoinStatus(status: VpnStatus) {
        // Statuses that arrive after the user disconnected are ignored, so a late TUNNEL_LOST
        // cannot overwrite the idle text.
        if (!desired) return
        when (status) {
            VpnStatus.TUNNEL_ACTIVE -> {
                // A repeated TUNNEL_ACTIVE is ignored, so the connected notification and the ping
                // run once per connection.
                if (connected) return
                // The join flow asks for the VPN itself; sing-box has no such step.
                if (mode == WayMode.DIRECT) requestVpn()
                connected = true
                onStatus(getString(R.string.status_protected))
                homeFragment?.applyConnected(true)
                notifyEvent(R.string.notif_connected)
                measurePing()
            }
            VpnStatus.PORT_BUSY -> stopWith(getString(R.string.vpn_port_busy), R.string.notif_failed)
            VpnStatus.CALL_FAILED -> stopWith(getString(R.string.status_failed_to_connect), R.string.notif_failed)
            VpnStatus.TUNNEL_LOST -> stopWith(getString(R.string.status_connection_lost), R.string.notif_lost)
        }
    }

    override fun appendLog(message: String) {
        // showLogs is read when the post runs, and lines reach SettingsFragment only while it is
        // registered.
        ui.post { if (Prefs.showLogs) settingsFragment?.appendLog("$message\n") }
    }

    /**
     * Call traffic counts go to the controller, which adds them to the usage it reports.
     */
    override fun onBypassBytes(up: Long, down: Long) = controller.addBypassBytes(up, down)

    companion object {
        // The bot that sells and manages subscriptions; a 402 answer brings its own payment link.
        private const val BOT_URL = "https://t.me/"
        private const val EVENTS_CHANNEL = "events"
        private const val EVENTS_NOTIFICATION_ID = 3
    }
}
