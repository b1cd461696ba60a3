package bypass.whitelist.way

import org.json.JSONArray
import org.json.JSONObject

/**
 * Конфигурация sing-box для прямого режима: SOCKS-вход на 127.0.0.1, выход по данным аренды,
 * локальные наборы правил geoip/geosite (напрямую) и файл кэша.
 */
object SingBoxConfig {

    /**
     * Only the fields of the chosen protocol are read. hysteria2 uses hy2Port and hy2Password.
     * Every other value uses vlessPort, uuid, flow and the Reality key and short id. address, sni
     * and dns serve both.
     */
    data class DirectCreds(
        val address: String,
        val uuid: String,
        val hy2Password: String,
        val realityPublicKey: String,
        val realityShortId: String,
        val sni: String,
        val flow: String,
        val vlessPort: Int,
        val hy2Port: Int,
        val dns: String,
        val protocol: String,
    )

    fun build(
        creds: DirectCreds,
        socksPort: Int,
        geoipPath: String,
        geositePath: String,
        cachePath: String,
    ): JSONObject {
        /**
         * Only the exact string "hysteria2" selects this branch. Any other protocol value produces
         * VLESS with Reality.
         */
        val proxy = if (creds.protocol == "hysteria2") {
            JSONObject()
                .put("type", "hysteria2")
                .put("server_port", creds.hy2Port)
                .put("password", creds.hy2Password)
                .put("tls", JSONObject().put("enabled", true).put("server_name", creds.sni))
        } else {
            JSONObject()
                .put("type", "vless")
                .put("server_port", creds.vlessPort)
                .put("uuid", creds.uuid)
                .put("flow", creds.flow)
                .put("tls", JSONObject()
                    .put("enabled", true)
                    .put("server_name", creds.sni)
                    .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                    .put("reality", JSONObject()
                        .put("enabled", true)
                        .put("public_key", creds.realityPublicKey)
                        .put("short_id", creds.realityShortId)))
        }.put("tag", "proxy").put("server", creds.address)

        /**
         * These tags must match the names in the route rule below. If one is renamed without the
         * other, the rule points to a set that does not exist.
         */
        val ruleSets = JSONArray()
            .put(localRuleSet("geoip-ru", geoipPath))
            .put(localRuleSet("geosite-ru", geositePath))
        /**
         * The tag "proxy" must stay on the proxy outbound, because both the DNS detour and
         * route.final refer to it. An empty creds.dns becomes "local". A destination that matches
         * either rule set goes direct, and anything unmatched goes to final, which is proxy.
         */
        return JSONObject()
            .put("log", JSONObject().put("level", "info"))
            .put("dns", JSONObject().put("servers", JSONArray()
                .put(JSONObject().put("tag", "remote").put("address", creds.dns.ifEmpty { "local" })
                    .put("detour", "proxy"))))
            .put("inbounds", JSONArray().put(JSONObject()
                .put("type", "socks")
                .put("tag", "socks-in")
                .put("listen", "127.0.0.1")
                .put("listen_port", socksPort)))
            .put("outbounds", JSONArray().put(proxy).put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject()
                .put("rule_set", ruleSets)
                .put("rules", JSONArray().put(JSONObject()
                    .put("rule_set", JSONArray().put("geoip-ru").put("geosite-ru"))
                    .put("outbound", "direct")))
                .put("final", "proxy"))
            .put("experimental", JSONObject()
                .put("cache_file", JSONObject().put("enabled", true).put("path", cachePath)))
    }

    /**
     * Both sets are read from files in binary format, so the given paths must point to files that
     * exist.
     */
    private fun localRuleSet(tag: String, path: String) = JSONObject()
        .put("tag", tag).put("type", "local").put("format", "binary").put("path", path)
}
