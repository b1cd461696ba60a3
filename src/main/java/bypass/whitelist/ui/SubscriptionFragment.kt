/*
 * Shows the user's subscription status and traffic usage, with data supplied by the hosting
 * MainActivity. When the view is created, it renders the activity's last known status at once, or
 * hides both the cards and the error text if there is none. onResume registers this fragment as
 * the activity's subFragment and requests a refresh, whose result comes back later through render
 * or showError. The traffic bar is drawn by setting the fill view's width to a fraction of its
 * parent's width.
 */
package bypass.whitelist.ui

import android.app.AlertDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import bypass.whitelist.MainActivity
import bypass.whitelist.R
import bypass.whitelist.way.WlbApi
import java.util.Date
import java.util.Locale

class SubscriptionFragment : Fragment() {

    private lateinit var subCards: View
    private lateinit var subError: TextView
    private lateinit var subStatus: TextView
    private lateinit var subUntil: TextView
    private lateinit var trafficValue: TextView
    private lateinit var trafficFill: View
    private lateinit var trafficNote: TextView

    /**
     * Null when the fragment is detached or the activity is not a MainActivity; button clicks and
     * refreshes then do nothing.
     */
    private val host: MainActivity? get() = activity as? MainActivity

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_subscription, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        subCards = view.findViewById(R.id.subCards)
        subError = view.findViewById(R.id.subError)
        subStatus = view.findViewById(R.id.subStatus)
        subUntil = view.findViewById(R.id.subUntil)
        trafficValue = view.findViewById(R.id.trafficValue)
        trafficFill = view.findViewById(R.id.trafficFill)
        trafficNote = view.findViewById(R.id.trafficNote)

        view.findViewById<Button>(R.id.manageSubBtn).setOnClickListener { host?.openBot() }
        view.findViewById<Button>(R.id.resetActivationBtn).setOnClickListener { confirmReset() }

        // Показать последний известный статус мгновенно, обновление — по onResume.
        host?.lastSubscriptionStatus()?.let { render(it) } ?: run {
            subCards.isVisible = false
            subError.isVisible = false
        }
    }

    override fun onResume() {
        super.onResume()
        host?.subFragment = this
        host?.refreshSubscription()
    }

    override fun onPause() {
        // Identity check so that a newer fragment which has already registered is not unregistered
        // by this one.
        if (host?.subFragment === this) host?.subFragment = null
        super.onPause()
    }

    fun render(status: WlbApi.Status) {
        // A refresh can finish after the fragment is detached, and getString or resources would
        // throw then.
        if (!isAdded) return
        subCards.isVisible = true
        subError.isVisible = false

        subStatus.text = getString(
            if (status.isActive) R.string.sub_status_active else R.string.sub_status_expired
        )
        subStatus.setTextColor(
            resources.getColor(
                if (status.isActive) R.color.status_active else R.color.status_error, null
            )
        )
        // activeUntil is in seconds, so 1700000000 becomes 1700000000000 ms for Date; zero or less
        // shows a dash.
        subUntil.text = if (status.activeUntil > 0)
            DateFormat.format("dd.MM.yyyy", Date(status.activeUntil * 1000)).toString() else "—"

        val used = status.trafficUsedBytes
        val limit = status.trafficLimitBytes
        val gbUnit = getString(R.string.unit_gb)
        // A non-positive limit means unlimited, and the bar shows a 4% sliver if any traffic is
        // used.
        if (limit <= 0L) {
            trafficValue.text = formatGB(used) + " $gbUnit / " + getString(R.string.sub_traffic_unlimited)
            setFillWeight(if (used > 0) 0.04f else 0f)
            trafficNote.text = ""
        } else {
            // limit is positive here, so there is no division by zero: 3e9 used of 12e9 gives
            // 0.25, and overuse clamps to 1.
            val frac = (used.toFloat() / limit.toFloat()).coerceIn(0f, 1f)
            trafficValue.text = formatGB(used) + " / " + formatGB(limit) + " $gbUnit"
            setFillWeight(frac)
            trafficNote.text = getString(
                if (status.trafficMode == "override_total") R.string.sub_traffic_override_total
                else R.string.sub_traffic_per_device
            )
        }
    }

    fun showError(message: String) {
        if (!isAdded) return
        subCards.isVisible = false
        subError.isVisible = true
        subError.text = message
    }

    private fun setFillWeight(frac: Float) {
        val parent = trafficFill.parent as? View ?: return
        // Before layout the parent width is 0, so the call is re-posted until the parent has been
        // measured.
        if (parent.width <= 0) {
            parent.post { setFillWeight(frac) }
            return
        }
        val lp = trafficFill.layoutParams
        // For example, a 400 px parent at 0.25 gives a 100 px fill.
        lp.width = (parent.width * frac).toInt()
        trafficFill.layoutParams = lp
        trafficFill.requestLayout()
    }

    /**
     * Decimal gigabytes: 1500000000 bytes gives "1.5", or "1,5" in locales that use a comma.
     */
    private fun formatGB(bytes: Long): String =
        String.format(Locale.getDefault(), "%.1f", bytes / 1e9)

    private fun confirmReset() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.sub_reset_confirm)
            .setPositiveButton(R.string.sub_reset_activation) { _, _ -> host?.resetActivation() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
