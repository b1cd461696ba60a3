/*
 * Starts AutoConnectService as a foreground service after boot, but only when the connect-on-start
 * setting is on. Any other broadcast action, or the setting off, does nothing.
 */
package bypass.whitelist.tunnel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import bypass.whitelist.util.Prefs

/** После загрузки запускает AutoConnectService, если включено «подключаться при запуске». */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && Prefs.connectOnStart) {
            ContextCompat.startForegroundService(context, Intent(context, AutoConnectService::class.java))
        }
    }
}
