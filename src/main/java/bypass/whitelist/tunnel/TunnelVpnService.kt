/*
 * Runs the VPN interface as a foreground service and passes its file descriptor to Tun2Socks,
 * together with the SOCKS port from Prefs. The interface is built once per service instance. The
 * notification's Disconnect action sends ACTION_DISCONNECT back here, and the service then stops
 * itself. onDestroy stops the engine before it closes the descriptor.
 */
package bypass.whitelist.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import bypass.whitelist.R
import bypass.whitelist.util.Prefs
import java.net.InetAddress

/**
 * Поднимает VPN-интерфейс (весь трафик, кроме самого приложения — его трафик, в том числе
 * sing-box, идёт напрямую) и отдаёт его движку пакетов вместе с SOCKS-портом из Prefs.
 */
class TunnelVpnService : VpnService() {

    /**
     * Null until establish succeeds, and null again after onDestroy.
     */
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action returns before startForeground, so it posts no notification.
        if (intent?.action == ACTION_DISCONNECT) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, notification())
        if (tun == null) {
            tun = Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDisallowedApplication(packageName)
                .establish()
            tun?.let { Tun2Socks.start(it.fd, Prefs.socksPort) }
        }
        // START_STICKY lets the system restart the service with a null intent, which takes the
        // build path again.
        return START_STICKY
    }

    override fun onRevoke() {
        stopSelf()
    }

    override fun onDestroy() {
        Tun2Socks.stop()
        tun?.close()
        tun = null
        super.onDestroy()
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "WAY VPN", NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(
            this, 0, Intent(this, TunnelVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_vpn_title))
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .addAction(Notification.Action.Builder(null, getString(R.string.notification_disconnect), stop).build())
            .build()
    }

    companion object {
        const val ACTION_DISCONNECT = "bypass.whitelist.DISCONNECT"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "vpn_channel"
    }
}
