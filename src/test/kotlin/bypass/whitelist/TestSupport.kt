package bypass.whitelist

import android.content.Context
import android.os.Looper
import bypass.whitelist.way.TokenStore
import bypass.whitelist.way.WlbDeeplink
import java.io.File
import org.robolectric.Shadows.shadowOf
import stubs.WlbStubServer

/** Runs the main looper until [cond] holds; background threads reach it through posts. */
fun awaitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** A new account on the server stand-in, activated here through its activation link. */
fun activate(context: Context, server: WlbStubServer): WlbStubServer.Account {
    val acc = server.addAccount()
    val (token, host) = WlbDeeplink.parse(server.activationLink(acc))!!
    TokenStore.get(context).save(token, host)
    return acc
}

/** Puts the sing-box stand-in where DirectController looks for it. */
fun installSingBox(context: Context): File {
    val dir = File(context.filesDir.parentFile, "lib").apply { mkdirs() }
    context.applicationInfo.nativeLibraryDir = dir.absolutePath
    return File(dir, "libsingbox.so").also {
        File("stubs/singbox").copyTo(it, overwrite = true)
        it.setExecutable(true)
    }
}

/** Whether a sing-box stand-in started by this test run is alive. */
fun singBoxRunning() = ProcessHandle.current().descendants()
    .anyMatch { it.isAlive && it.info().commandLine().orElse("").contains("libsingbox.so") }
