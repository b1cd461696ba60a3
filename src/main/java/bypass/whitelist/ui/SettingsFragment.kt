/*
 * Shows the settings screen: three switches backed by Prefs, a language picker, a version label
 * and a log view. Each switch starts from its stored value and writes back on every change. The
 * log switch also toggles the log view's visibility. While resumed, the fragment registers as
 * host.settingsFragment so the activity can stream log text into appendLog.
 */
package bypass.whitelist.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import bypass.whitelist.MainActivity
import bypass.whitelist.R
import bypass.whitelist.util.LocaleHelper
import bypass.whitelist.util.Prefs
import com.google.android.material.materialswitch.MaterialSwitch

class SettingsFragment : Fragment() {

    private val host get() = activity as? MainActivity

    /**
     * This is kept as a field because appendLog writes to it after setup; the other views are only
     * needed inside onViewCreated.
     */
    private lateinit var logView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, state: Bundle?) {
        val autostart = view.findViewById<MaterialSwitch>(R.id.autostartSwitch)
        val notif = view.findViewById<MaterialSwitch>(R.id.notifSwitch)
        val logs = view.findViewById<MaterialSwitch>(R.id.logSwitch)
        val langValue = view.findViewById<TextView>(R.id.langValue)
        val langRow = view.findViewById<View>(R.id.langRow)
        val version = view.findViewById<TextView>(R.id.versionText)
        logView = view.findViewById(R.id.logView)

        // isChecked is assigned before the listener is attached, so the initial value is not
        // written back to Prefs.
        autostart.isChecked = Prefs.connectOnStart
        autostart.setOnCheckedChangeListener { _, checked -> Prefs.connectOnStart = checked }
        notif.isChecked = Prefs.notifications
        notif.setOnCheckedChangeListener { _, checked -> Prefs.notifications = checked }

        logs.isChecked = Prefs.showLogs
        logView.visibility = if (Prefs.showLogs) View.VISIBLE else View.GONE
        logs.setOnCheckedChangeListener { _, checked ->
            Prefs.showLogs = checked
            logView.visibility = if (checked) View.VISIBLE else View.GONE
        }

        // Any stored value other than "en" is shown as Russian.
        langValue.setText(if (Prefs.lang == "en") R.string.lang_en else R.string.lang_ru)
        langRow.setOnClickListener {
            // The menu lists Russian first and English second; index 1 maps to "en" and any other
            // index to "ru". The preference is stored before LocaleHelper.apply runs.
            DropdownMenu.show(
                requireContext(),
                langRow,
                listOf(
                    DropdownMenu.Item(getString(R.string.lang_ru), null, Prefs.lang != "en"),
                    DropdownMenu.Item(getString(R.string.lang_en), null, Prefs.lang == "en"))) { i ->
                val code = if (i == 1) "en" else "ru"
                Prefs.lang = code
                LocaleHelper.apply(code)
            }
        }

        // Without a host, the version part of the label is empty.
        version.text = "WAY VPN v${host?.appVersionName().orEmpty()}"
    }

    override fun onResume() {
        super.onResume()
        host?.settingsFragment = this
    }

    override fun onPause() {
        // This compares by identity so that a newer registered instance is left in place.
        if (host?.settingsFragment === this) host?.settingsFragment = null
        super.onPause()
    }

    fun appendLog(text: String) {
        // Text that arrives while the fragment is not added is dropped instead of being appended
        // to the log view.
        if (!isAdded) return
        logView.append(text)
    }
}
