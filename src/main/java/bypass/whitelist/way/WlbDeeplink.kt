/*
 * Parses a deep-link URI's query into a token and a normalized server base URL. Pairs are split on
 * '&', values are URL-decoded, and a later token or host overrides an earlier one. The host
 * defaults to fallbackHost, and null comes back for a missing query, bad percent-encoding, or an
 * empty token or host.
 */
package bypass.whitelist.way

import java.net.URLDecoder

object WlbDeeplink {
    fun parse(uri: String, fallbackHost: String = ""): Pair<String, String>? {
        val query = uri.substringAfter('?', "")
        if (query.isEmpty()) return null
        var token = ""
        var host = fallbackHost
        for (pair in query.split('&')) {
            val eq = pair.indexOf('=')
            // Pairs without '=' are skipped instead of failing the parse.
            if (eq < 0) continue
            val k = pair.substring(0, eq)
            val v = try {
                URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
            } catch (_: IllegalArgumentException) {
                return null
            }
            when (k) {
                "token" -> token = v
                "host" -> host = v
            }
        }
        if (token.isEmpty() || host.isEmpty()) return null
        return token to host.let { if (!it.startsWith("http://") && !it.startsWith("https://")) "https://$it" else it }.trimEnd('/')
    }
}
