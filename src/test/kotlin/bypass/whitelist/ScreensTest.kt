/*
 * Robolectric tests of the activation screen, the subscription and settings tabs, and how the home
 * tab responds to WlbStubServer's error answers. The error answers covered are the device limit,
 * exceeded quota, expired subscription and unknown token. Each test changes account fields on the
 * server, acts through the views, then polls with awaitUntil for the resulting text, notification
 * or started activity. tab and confirmDialog run the main looper after acting, so posted UI work
 * has finished before the assertions.
 */
package bypass.whitelist

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import bypass.whitelist.util.Prefs
import bypass.whitelist.way.TokenStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.WlbStubServer

/** The subscription and settings tabs, and the controller's answers on the home tab. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = WlbStubServer().start()
    private lateinit var acc: WlbStubServer.Account
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * A getter rather than a stored value, because recreate() swaps in a new activity that later
     * lookups must reach.
     */
    private val main get() = controller.get()

    @Before fun setUp() { acc = activate(app, server) }

    @After fun tearDown() = server.stop()

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = main.findViewById<View>(id).performClick()
    private fun tab(id: Int) {
        // Setting the selected item fires the navigation listener; the idle that follows runs the
        // fragment change it posts.
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * True if any posted notification's EXTRA_TEXT equals the given string.
     */
    private fun notified(textRes: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { it.extras.getString(Notification.EXTRA_TEXT) == main.getString(textRes) }

    @Test
    fun activationScreenTakesOnlyAGoodLink() {
        TokenStore.get(app).clear()
        // With the token cleared, MainActivity must send the user to ActivationActivity.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(ActivationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val screen = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val input = screen.findViewById<EditText>(R.id.deeplinkInput)
        // One link lacks a token and the other has a broken percent escape; both must show the bad
        // deeplink error.
        for (bad in listOf("way://activate?host=example.net", "way://activate?token=a%2&host=example.net")) {
            input.setText(bad)
            screen.findViewById<View>(R.id.activateBtn).performClick()
            assertEquals(screen.getString(R.string.activation_bad_deeplink), screen.findViewById<TextView>(R.id.activationErr).text)
        }
        input.setText(server.activationLink(acc))
        screen.findViewById<View>(R.id.activateBtn).performClick()
        // The host parameter is URL-encoded in the link and must come back as the plain server
        // URL.
        assertEquals(acc.token to server.url, TokenStore.get(app).let { it.token to it.baseUrl })
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun subscriptionShowsStatusOpensPaymentAndResetsActivation() {
        // The server does not know the token "unknown" and answers 401, which the tab must show as
        // needing reactivation.
        TokenStore.get(app).save("unknown", server.url)
        tab(R.id.navSub)
        awaitUntil { text(R.id.subError) == main.getString(R.string.sub_reactivation_needed) }

        TokenStore.get(app).save(acc.token, server.url)
        // 2_500_000_000 of 10_000_000_000 bytes must read "2.5 / 10.0" GB, so a GB here is 10^9
        // bytes.
        acc.trafficLimit = 10_000_000_000
        acc.trafficUsed = 2_500_000_000
        // Leaving the tab and coming back makes the tab load the subscription again with the new
        // values.
        tab(R.id.navHome)
        tab(R.id.navSub)
        awaitUntil { text(R.id.subStatus) == main.getString(R.string.sub_status_active) }
        assertEquals("2.5 / 10.0 " + main.getString(R.string.unit_gb), text(R.id.trafficValue))
        assertEquals(main.getString(R.string.sub_traffic_per_device), text(R.id.trafficNote))

        // paidUntil = 1 expires the account, so connecting draws the server's expired answer.
        acc.paidUntil = 1
        tab(R.id.navHome)
        click(R.id.powerBtn)
        awaitUntil { text(R.id.homeStatus) == main.getString(R.string.status_sub_expired_renew) }
        assertTrue(notified(R.string.notif_sub_expired))
        tab(R.id.navSub)
        awaitUntil { text(R.id.subStatus) == main.getString(R.string.sub_status_expired) }
        click(R.id.manageSubBtn)
        // The expected URL equals the paylink_tg that WlbStubServer sends with its expired answer.
        assertEquals("${server.url}/pay/${acc.userId}", shadowOf(app).nextStartedActivity.dataString)

        click(R.id.resetActivationBtn)
        confirmDialog()
        // Confirming the reset must remove this device from the account, clear the stored token
        // and open activation.
        awaitUntil { acc.devices.isEmpty() }
        assertFalse(TokenStore.get(app).isActivated())
        assertEquals(ActivationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsPersistShowTheLogAndSwitchTheLanguage() {
        tab(R.id.navSettings)
        assertEquals("WAY VPN v1.0", text(R.id.versionText))
        // Each click flips a switch, so the expected state shows the defaults to be autostart off,
        // notifications on and logs off.
        click(R.id.autostartSwitch)
        click(R.id.notifSwitch)
        click(R.id.logSwitch)
        assertTrue(Prefs.connectOnStart && !Prefs.notifications && Prefs.showLogs)
        main.appendLog("sing-box started")
        awaitUntil { text(R.id.logView) == "sing-box started\n" }
        main.onQuotaExceeded()
        // Notifications are now off, so an exceeded quota must post none.
        assertFalse(notified(R.string.notif_quota))

        assertEquals("Главная", main.findViewById<BottomNavigationView>(R.id.bottomNav).menu.findItem(R.id.navHome).title)
        click(R.id.langRow)
        (shadowOf(app).latestPopupWindow.contentView as LinearLayout).getChildAt(1).performClick()
        assertEquals("en", Prefs.lang)
        // The new language shows only after the activity is recreated, when the menu reads "Home".
        controller.recreate()
        assertEquals("Home", main.findViewById<BottomNavigationView>(R.id.bottomNav).menu.findItem(R.id.navHome).title)
    }

    @Test
    fun controllerAnswersShowAndDisconnect() {
        // With a device limit of 0, registering this device is refused; the dialog's positive
        // button must open an ACTION_VIEW intent.
        acc.deviceLimit = 0
        click(R.id.powerBtn)
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        confirmDialog()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        acc.deviceLimit = 3
        // Used 1 >= limit 1 trips the quota check, and the app must give up its wish to connect
        // (isDesired false).
        acc.trafficLimit = 1
        acc.trafficUsed = 1
        click(R.id.powerBtn)
        awaitUntil { text(R.id.homeStatus) == main.getString(R.string.status_quota_exceeded_renew) }
        assertTrue(notified(R.string.notif_quota))
        assertFalse(main.isDesired())

        TokenStore.get(app).save("unknown", server.url)
        click(R.id.powerBtn)
        awaitUntil { text(R.id.homeStatus) == main.getString(R.string.status_activation_invalid) }
        // After an invalid activation the ring must offer to connect again.
        assertEquals(main.getString(R.string.connect_action), text(R.id.statusRing))
    }
}
