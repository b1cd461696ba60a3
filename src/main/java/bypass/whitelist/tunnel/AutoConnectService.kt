/*
 * Brings up a VPN connection without user interaction: the service goes foreground, then a worker
 * thread reads the stored base URL and token, checks that the account for this device is active,
 * leases connection parameters and hands them to a DirectController that runs sing-box. After a
 * fixed pause it starts TunnelVpnService. The service stops itself whatever the outcome.
 */
package bypass.whitelist.tunnel

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import bypass.whitelist.R
import bypass.whitelist.util.Prefs
import bypass.whitelist.way.SingBoxConfig
import bypass.whitelist.way.TokenStore
import bypass.whitelist.way.WlbApi

/**
 * Service for automatic VPN connection.
 * Starts in foreground, connects to VPN, then starts TunnelVpnService.
 */
class AutoConnectService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 2
        private const val CHANNEL_ID = "autoconnect_channel"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The notification is posted before any network work, so the service is already foreground
     * while the worker thread runs. stopSelf sits in finally, so the service ends on success,
     * early return or exception. START_NOT_STICKY keeps the system from restarting it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotification()
        Thread {
            try {
                connect()
            } catch (e: Exception) {
                Log.e("AutoConnect", "auto-connect failed", e)
            } finally {
                stopSelf()
            }
        }.start()
        return START_NOT_STICKY
    }

    private fun connect() {
        val store = TokenStore.get(this)
        val api = WlbApi(store.getBaseUrl(), store.getToken())
        val uid = store.deviceUid(this)
        val me = api.me(uid)
        // An inactive account ends the attempt silently: no lease is requested and no tunnel is
        // started.
        if (!me.isActive) return

        // The lease fields are passed to DirectCreds by position, so their order must match that
        // constructor. The last argument is always "vless".
        val lease = api.lease(uid, true, Prefs.preferredServer)
        val creds = SingBoxConfig.DirectCreds(
            lease.address,
            lease.vlessUuid,
            lease.hy2Password,
            lease.realityPublicKey,
            lease.realityShortId,
            lease.sni,
            lease.flow,
            lease.vlessPort,
            lease.hy2Port,
            lease.dns,
            "vless"
        )

        // Log lines go only to logcat and status updates are discarded. The controller is a local
        // and is not kept after this method returns.
        val directController = DirectController(this, { Log.d("AutoConnect", it) }, { _ -> })
        directController.start(creds)

        // Wait for tunnel to be ready
        Thread.sleep(1500)

        // The VPN service starts after a fixed 1500 ms delay, not after confirmed readiness of
        // sing-box.
        startService(Intent(this, TunnelVpnService::class.java))
    }

    private fun startForegroundNotification() {
        // Channel для foreground notification (без звука, минимальный importance)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The IMPORTANCE_MIN channel exists only on API 26+. Older versions use the
            // channel-less builder below.
            val channel = android.app.NotificationChannel(
                CHANNEL_ID, "WAY VPN",
                android.app.NotificationManager.IMPORTANCE_MIN
            )
            val nm = getSystemService(android.app.NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }

        // Notification builder - API 26+ требует Channel ID
        val builder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }

        builder.setContentTitle(getString(R.string.notification_vpn_title))
            .setContentText(getString(R.string.status_connecting_direct))
            .setSmallIcon(android.R.drawable.ic_lock_lock)

        startForeground(NOTIFICATION_ID, builder.build())
    }

}
