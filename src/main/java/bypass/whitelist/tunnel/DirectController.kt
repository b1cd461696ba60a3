/*
 * Runs the bundled sing-box binary as a child process, using a config built from lease credentials
 * that exposes SOCKS on port 1089. On first use it copies geo rule files into filesDir. A worker
 * thread forwards each merged stdout/stderr line to onLog and maps lines and exit events to
 * VpnStatus values. start and stop share the instance lock, and start calls stop first, so at most
 * one process is tracked.
 */
package bypass.whitelist.tunnel

import android.content.Context
import android.util.Log
import bypass.whitelist.util.Prefs
import bypass.whitelist.way.SingBoxConfig
import java.io.File

class DirectController(
    private val context: Context,
    private val onLog: (String) -> Unit,
    private val onStatus: (VpnStatus) -> Unit
) {
    /**
     * stop clears this and [thread] before killing the process, so the worker's exit and error
     * paths skip TUNNEL_LOST and CALL_FAILED after a deliberate stop or a restart.
     */
    @Volatile var isRunning: Boolean = false
        private set
    private var process: Process? = null
    @Volatile private var thread: Thread? = null

    @Synchronized
    fun start(creds: SingBoxConfig.DirectCreds) {
        stop()
        isRunning = true
        val bin = File(context.applicationInfo.nativeLibraryDir, "libsingbox.so")
        if (!bin.exists()) {
            onLog("sing-box binary not found")
            isRunning = false
            return
        }
        val geoipPath = ensureAsset("geoip-ru.srs")
        val geositePath = ensureAsset("geosite-ru.srs")
        val cache = File(context.filesDir, "singbox-cache.db").absolutePath
        val obj = SingBoxConfig.build(creds, SINGBOX_SOCKS_PORT.toInt(), geoipPath, geositePath, cache)
        val cfg = File(context.filesDir, "singbox-config.json")
        cfg.writeText(obj.toString())

        thread = Thread {
            // The port check runs on the worker thread, after start has already returned and
            // recorded the SOCKS port in Prefs.
            if (!PortGuard.ensurePortFree(SINGBOX_SOCKS_PORT)) {
                onLog("sing-box port $SINGBOX_SOCKS_PORT busy")
                onStatus(VpnStatus.PORT_BUSY)
                isRunning = false
                return@Thread
            }
            try {
                val p = ProcessBuilder(bin.absolutePath, "run", "-c", cfg.absolutePath)
                    .redirectErrorStream(true)
                    .directory(context.filesDir)
                    .start()
                // The process is published under the same lock that stop holds, so stop either
                // sees it or runs before it exists; then this worker is no longer current and kills it.
                synchronized(this@DirectController) {
                    if (thread !== Thread.currentThread()) { p.destroy(); return@Thread }
                    process = p
                }
                onLog("sing-box started (config ${cfg.name})")
                p.inputStream.bufferedReader().forEachLine { line ->
                    onLog(line)
                    // Any line containing "started", case-insensitive, for example "sing-box
                    // started", reports TUNNEL_ACTIVE. This can fire more than once.
                    if (line.contains(Regex("started|sing-box (started|service)", RegexOption.IGNORE_CASE))) {
                        onStatus(VpnStatus.TUNNEL_ACTIVE)
                    }
                }
                // forEachLine ends when the process closes its output. waitFor then collects the
                // exit code.
                val code = p.waitFor()
                Log.d("DIRECT", "sing-box exited: $code")
                if (isRunning && thread === Thread.currentThread()) onStatus(VpnStatus.TUNNEL_LOST)
            } catch (e: Exception) {
                if (isRunning && thread === Thread.currentThread()) {
                    Log.e("DIRECT", "sing-box error", e)
                    onLog("sing-box error: ${e.message}")
                    onStatus(VpnStatus.CALL_FAILED)
                }
            }
        }.also { it.start() }
        Prefs.setSocksPort(SINGBOX_SOCKS_PORT)
    }

    @Synchronized
    fun stop() {
        isRunning = false
        // waitFor blocks the caller, while holding the lock, until the process has exited.
        process?.destroy()
        process?.waitFor()
        process = null
        thread?.interrupt()
        thread = null
    }

    private fun ensureAsset(name: String): String {
        val dst = File(context.filesDir, name)
        // An existing copy is reused as is, so the asset is copied only once per install data.
        if (!dst.exists()) {
            context.assets.open(name).use { input ->
                dst.outputStream().use { input.copyTo(it) }
            }
        }
        return dst.absolutePath
    }

    companion object {
        const val SINGBOX_SOCKS_PORT = 1089L
    }
}
