/*
 * Runs one connection session against the server stored in TokenStore. start registers the device
 * and obtains a lease through a chain of fallbacks, then hands the listener either a join link or
 * direct-tunnel credentials. All network work runs on one scheduled background thread, and every
 * listener callback is posted to the main looper. A bypass lease with a session UUID gets a
 * 60-second heartbeat that reports the bytes gathered by addBypassBytes, while a direct lease gets
 * a 45-second usage tick; stop cancels both, releases the session and clears the byte counter.
 */
package bypass.whitelist.way

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import bypass.whitelist.R
import bypass.whitelist.util.Prefs
import bypass.whitelist.util.WayMode
import java.io.IOException
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Obtains a bypass join-link or direct-tunnel credentials from the WLB
 * activation server and reports to the UI via [Listener].
 */
class WlbController(
    private val context: Context,
    private val listener: Listener,
) {
    /**
     * A single thread runs every task (start, fetches, release, heartbeat and usage tick), so they
     * never overlap; a retry sleep in leaseWithRetry delays everything queued behind it.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor()
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Written on the executor and read by stop on the caller's thread, hence volatile; stop uses
     * it to decide whether a session must be released.
     */
    @Volatile private var currentLease: WlbApi.Lease? = null
    @Volatile private var heartbeatFuture: ScheduledFuture<*>? = null
    @Volatile private var usageTickFuture: ScheduledFuture<*>? = null
    @Volatile private var lastSub: WlbApi.Sub? = null
    /**
     * Filled from any thread. The heartbeat drains it with getAndSet, a failed heartbeat adds the
     * drained amount back so no traffic goes unreported, and stop resets it to zero.
     */
    private val pendingBytes = AtomicLong(0)

    /** Record tunnel traffic (bytes) to be reported on next heartbeat. */
    fun addBypassBytes(up: Long, down: Long) {
        // Upload and download are summed, so only the total reaches the server.
        pendingBytes.addAndGet(up + down)
    }

    /**
     * Reports "1.0" when versionName is null or the package lookup fails; the value is sent during
     * device registration.
     */
    private fun appVersion(): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
    } catch (_: PackageManager.NameNotFoundException) { "1.0" }

    interface Listener {
        fun onStatus(text: String)
        fun onLeaseBypass(joinLink: String, lease: WlbApi.Lease?)
        fun onLeaseDirect(creds: SingBoxConfig.DirectCreds)
        fun onError(message: String)
        fun onQuotaExceeded()
        fun onPaymentRequired(paidUntil: Long, paylink: String)
        fun onDeviceLimit(limit: Int)
        fun onServers(servers: List<WlbApi.ServerInfo>)
        fun onSubscriptionInfo(status: WlbApi.Status)
        fun onSubscriptionError(message: String)
    }

    /**
     * Without activation it only reports an error. Otherwise the whole flow runs on the executor,
     * and the listener hears back only through posted callbacks.
     */
    fun start(mode: WayMode) {
        val store = TokenStore.get(context)
        if (!store.isActivated()) {
            listener.onError(context.getString(R.string.status_activation_invalid))
            return
        }
        val api = WlbApi(store.baseUrl, store.token)
        // The inner try makes registration best-effort: only a device-limit rejection stops the
        // start, and any other registration failure is ignored before leasing.
        exec.submit {
            try {
                val uid = store.deviceUid(context)
                try {
                    api.registerDevice(uid, Build.MODEL ?: "Android", appVersion())
                } catch (e: WlbApi.DeviceLimitException) {
                    ui.post { listener.onDeviceLimit(e.limit) }
                    return@submit
                } catch (_: Exception) {
                    // Best-effort register
                }
                ui.post { listener.onStatus(context.getString(R.string.status_fetching_server)) }
                // leaseResilient rethrows the payment, quota, reactivation and device-limit
                // exceptions unchanged, so each catch below maps one of them to its own callback;
                // any other failure becomes onError with its message.
                val lease = leaseResilient(api, uid, mode == WayMode.DIRECT)
                currentLease = lease
                if (mode == WayMode.DIRECT) {
                    // The last argument fixes the protocol string to "vless" whatever the lease
                    // offers.
                    val creds = SingBoxConfig.DirectCreds(
                        lease.address,
                        lease.vlessUuid, lease.hy2Password,
                        lease.realityPublicKey, lease.realityShortId,
                        lease.sni, lease.flow,
                        lease.vlessPort, lease.hy2Port,
                        lease.dns, "vless"
                    )
                    ui.post { listener.onLeaseDirect(creds) }
                    startUsageTick(api, uid)
                } else {
                    ui.post { listener.onLeaseBypass(lease.joinLink, lease) }
                    // A lease without a session UUID gets no heartbeat, and stop will not release
                    // it.
                    if (lease.sessionUuid.isNotEmpty()) startHeartbeat(api, lease.sessionUuid, uid)
                }
            } catch (e: WlbApi.PaymentRequiredException) {
                ui.post { listener.onPaymentRequired(e.paidUntil, e.paylink) }
            } catch (e: WlbApi.QuotaExceededException) {
                ui.post { listener.onQuotaExceeded() }
            } catch (e: WlbApi.DeviceLimitException) {
                ui.post { listener.onDeviceLimit(e.limit) }
            } catch (e: WlbApi.ReactivationRequiredException) {
                Log.w(TAG, "reactivation required: ${e.reason}")
                ui.post { listener.onError(context.getString(R.string.status_activation_invalid)) }
            } catch (e: Exception) {
                Log.e(TAG, "lease failed", e)
                ui.post { listener.onError(e.message ?: "lease error") }
            }
        }
    }

    /**
     * Makes up to 4 attempts, 3 s apart, and retries only transient failures. For example, an
     * IOException on attempts 1 to 3 posts progress 1/4, 2/4 and 3/4 with a 3 s sleep after each;
     * the fourth failure is rethrown.
     */
    private fun leaseWithRetry(api: WlbApi, deviceUid: String, direct: Boolean): WlbApi.Lease {
        var attempt = 1
        while (true) {
            try {
                return api.lease(deviceUid, direct, Prefs.preferredServer)
            } catch (e: Exception) {
                val msg = (e.message ?: "").lowercase()
                // These account-state failures are rethrown at once, whatever their message, so
                // they never count as transient.
                if (e is WlbApi.PaymentRequiredException || e is WlbApi.QuotaExceededException || e is WlbApi.ReactivationRequiredException || e is WlbApi.DeviceLimitException) throw e
                val transient = msg.contains("pool empty") ||
                    msg.contains("no online worker") ||
                    e is IOException
                if (!transient || attempt >= 4) throw e
                ui.post { listener.onStatus(context.getString(R.string.status_picking_server, attempt, 4)) }
                Thread.sleep(3000)
                attempt++
            }
        }
    }

    /**
     * If the primary lease call fails for a non-account reason, it tries the worker lease URLs
     * from the cached subscription, then the rendezvous links in bypass mode only, and finally
     * throws an IOException.
     */
    private fun leaseResilient(api: WlbApi, deviceUid: String, direct: Boolean): WlbApi.Lease {
        return try {
            leaseWithRetry(api, deviceUid, direct)
        } catch (e: WlbApi.PaymentRequiredException) {
            throw e
        } catch (e: WlbApi.QuotaExceededException) {
            throw e
        } catch (e: WlbApi.ReactivationRequiredException) {
            throw e
        } catch (e: WlbApi.DeviceLimitException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "admin lease failed, trying known workers: ${e.message}")
            // Bypass mode accepts only "bypass-vk" endpoints; direct mode accepts "vless-reality"
            // or "hysteria2".
            val wantTypes = if (!direct) setOf("bypass-vk") else setOf("vless-reality", "hysteria2")
            val selServer = Prefs.preferredServer
            val sub = cachedSub()
            // If a preferred server is set, only that server's endpoints count. Endpoints without
            // a worker URL are dropped and duplicate URLs are removed; with no cached subscription
            // the list is empty and the loop is skipped.
            val workerUrls = (sub?.servers ?: emptyList())
                .filter { selServer.isEmpty() || it.id == selServer }
                .flatMap { it.endpoints }
                .filter { it.type in wantTypes && it.workerLeaseUrl.isNotEmpty() }
                .map { it.workerLeaseUrl }
                .distinct()
            for (url in workerUrls) {
                try {
                    ui.post { listener.onStatus(context.getString(R.string.status_admin_down_worker_fallback)) }
                    // The first worker that answers wins. Only a payment-required error aborts the
                    // loop; every other error, including quota, moves on to the next URL.
                    return api.leaseAtWorker(url, deviceUid)
                } catch (we: WlbApi.PaymentRequiredException) {
                    throw we
                } catch (we: Exception) {
                    Log.w(TAG, "worker $url unreachable: ${we.message}")
                }
            }
            if (!direct) {
                ui.post { listener.onStatus(context.getString(R.string.status_network_restricted_vk)) }
                val dl = RendezvousClient.fetchLinks()
                // Builds a Lease from the first link only, with every other field empty or zero.
                if (dl.isNotEmpty()) return WlbApi.Lease(
                    "", "", dl[0], 0, "", "", "", "", "", "", "", "", "",
                    "", "", 0, 0, ""
                )
            }
            // The outer catch in start shows this message through onError.
            throw IOException(context.getString(R.string.status_servers_unavailable))
        }
    }

    /**
     * The in-memory value comes first. Otherwise the JSON persisted in Prefs is parsed and
     * memoized; an empty or unparseable cache yields null.
     */
    private fun cachedSub(): WlbApi.Sub? {
        lastSub?.let { return it }
        val raw = Prefs.cachedSubJson
        if (raw.isEmpty()) return null
        return try {
            val store = TokenStore.get(context)
            val s = WlbApi(store.baseUrl, store.token).parseSub(raw)
            lastSub = s
            s
        } catch (_: Exception) { null }
    }

    /**
     * Does nothing when not activated. A rotated token is saved with the unchanged base URL, and
     * the raw JSON is persisted so cachedSub can use it after a restart.
     */
    fun fetchServers() {
        val store = TokenStore.get(context)
        if (!store.isActivated()) return
        val api = WlbApi(store.baseUrl, store.token)
        exec.submit {
            try {
                val sub = api.sub()
                if (sub.rotatedToken != null) store.save(sub.rotatedToken, store.baseUrl)
                lastSub = sub
                Prefs.cachedSubJson = sub.raw
                ui.post { listener.onServers(sub.servers) }
            } catch (_: Exception) {
                // silent, UI keeps last list
            }
        }
    }

    /**
     * Every failure becomes a localized onSubscriptionError message; PaymentRequired,
     * QuotaExceeded and ReactivationRequired each get their own text, and anything else reads as
     * no connection.
     */
    fun refreshSubscriptionStatus() {
        val store = TokenStore.get(context)
        if (!store.isActivated()) {
            return
        }
        val api = WlbApi(store.baseUrl, store.token)
        exec.submit {
            try {
                val status = api.me(store.deviceUid(context))
                ui.post { listener.onSubscriptionInfo(status) }
            } catch (_: WlbApi.PaymentRequiredException) {
                ui.post { listener.onSubscriptionError(context.getString(R.string.sub_expired_renew)) }
            } catch (_: WlbApi.QuotaExceededException) {
                ui.post { listener.onSubscriptionError(context.getString(R.string.quota_exceeded)) }
            } catch (e: WlbApi.ReactivationRequiredException) {
                Log.w(TAG, "reactivation required: ${e.reason}")
                ui.post { listener.onSubscriptionError(context.getString(R.string.sub_reactivation_needed)) }
            } catch (_: Exception) {
                ui.post { listener.onSubscriptionError(context.getString(R.string.status_no_connection)) }
            }
        }
    }

    fun stop() {
        // Cancelling with interrupt may cut short a heartbeat that is running.
        heartbeatFuture?.cancel(true); heartbeatFuture = null
        usageTickFuture?.cancel(true); usageTickFuture = null
        currentLease?.let { lease ->
            if (lease.sessionUuid.isNotEmpty()) {
                val store = TokenStore.get(context)
                val api = WlbApi(store.baseUrl, store.token)
                // The release is queued behind any pending executor work, and its exceptions stay
                // in the discarded Future.
                exec.submit { api.release(lease.sessionUuid) }
            }
        }
        currentLease = null
        pendingBytes.set(0)
    }

    private val HEARTBEAT_MAX_MISSES = 3
    /**
     * Read and written only inside executor tasks, which run on the single executor thread, so it
     * needs no volatile.
     */
    private var heartbeatMisses = 0

    private fun startHeartbeat(api: WlbApi, uuid: String, deviceUid: String) {
        heartbeatFuture?.cancel(true)
        // Each new lease starts with a clean miss count, and any previous heartbeat is cancelled
        // first.
        heartbeatMisses = 0
        // The first heartbeat runs 60 s after the lease, and one runs every 60 s after that.
        heartbeatFuture = exec.scheduleAtFixedRate({
            val toReport = pendingBytes.getAndSet(0)
            try {
                api.heartbeat(uuid, deviceUid, toReport)
                heartbeatMisses = 0
            } catch (e: WlbApi.QuotaExceededException) {
                // Cancelled without interrupt because this very task is running; the drained bytes
                // are not restored.
                heartbeatFuture?.cancel(false); ui.post { listener.onQuotaExceeded() }
            } catch (e: Exception) {
                pendingBytes.addAndGet(toReport)
                val msg = (e.message ?: "").lowercase()
                // Classifies failures by message text: an unknown or expired session, or one not
                // owned by this device, ends the heartbeat at once.
                val definitelyDead = msg.contains("no such session") ||
                    msg.contains("not yours") ||
                    (msg.contains("session") && msg.contains("expired"))
                // For example, three generic failures in a row log misses 1/3 and 2/3, then
                // reconnect on the third; any success in between resets the count.
                heartbeatMisses++
                if (definitelyDead || heartbeatMisses >= HEARTBEAT_MAX_MISSES) {
                    Log.w(TAG, "heartbeat failed: ${e.message}")
                    heartbeatFuture?.cancel(false)
                    ui.post { listener.onStatus(context.getString(R.string.status_connection_lost)) }
                    // Restarts in bypass mode on the main thread; the new lease's startHeartbeat
                    // replaces this future.
                    ui.post { start(WayMode.BYPASS) }
                } else {
                    Log.w(TAG, "heartbeat miss $heartbeatMisses/$HEARTBEAT_MAX_MISSES: ${e.message}")
                }
            }
        }, 60, 60, TimeUnit.SECONDS)
    }

    private fun startUsageTick(api: WlbApi, deviceUid: String) {
        usageTickFuture?.cancel(true)
        // Ticks every 45 s, starting 45 s after the lease, and reports no byte counts. Only a
        // quota error stops it; other errors are ignored.
        usageTickFuture = exec.scheduleAtFixedRate({
            try {
                api.usageTick(deviceUid)
            } catch (e: WlbApi.QuotaExceededException) {
                usageTickFuture?.cancel(false); ui.post { listener.onQuotaExceeded() }
            } catch (_: Exception) {
            }
        }, 45, 45, TimeUnit.SECONDS)
    }

    /** Host of the activation server's base URL, or null if it can't be parsed. */
    fun pingHost(): String? {
        val base = TokenStore.get(context).baseUrl
        // Returns null both when parsing throws and when the URI has no host part.
        return try { URI(base).host } catch (_: Exception) { null }
    }

    companion object {
        private const val TAG = "WlbController"
    }
}
