/*
 * STAND-IN (stubs/): the activation server behind WlbApi, its workers' lease URLs and the rendezvous
 * list of join links. The real servers can't be had here. This one keeps accounts, devices, nodes
 * and sessions in memory on 127.0.0.1 and answers every call that WlbApi makes:
 * GET /v1/me, GET /v1/sub, POST /v1/lease, POST /worker/{node}/lease, POST /v1/devices,
 * DELETE /v1/devices/{uid}, POST /v1/heartbeat, POST /v1/usage/tick, POST /v1/release and
 * GET /rendezvous. Run it alone with: main(port), which prints an activation link.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class WlbStubServer(port: Int = 0) {

    class Account(val userId: Long, @Volatile var token: String) {
        @Volatile var paidUntil = now() + 30 * 86400L
        @Volatile var trafficUsed = 0L
        @Volatile var trafficLimit = 0L // 0: unlimited
        @Volatile var trafficMode = "per_device"
        @Volatile var deviceLimit = 3
        @Volatile var ticks = 0
        val devices = ConcurrentHashMap<String, String>() // device_uid -> display_name
        val isActive get() = paidUntil > now()
    }

    class Node(val id: String, val name: String, val country: String) {
        @Volatile var online = true
        @Volatile var workerUp = true
    }

    class Session(val uuid: String, val account: Account, val deviceUid: String, val node: Node, val platform: String)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = ConcurrentHashMap<String, Account>()
    private val nextUserId = AtomicLong(1)
    val nodes = listOf(Node("de1", "Frankfurt", "DE"), Node("nl1", "Amsterdam", "NL"))
    val sessions = ConcurrentHashMap<String, Session>()
    val rendezvousLinks = CopyOnWriteArrayList<String>()

    /** While set, /v1/lease answers 503, as a server in trouble would; the workers still lease. */
    @Volatile var leaseDown = false

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { handle(it) }
        rendezvousLinks.add("$url/call/${randomKey(9)}")
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    fun addAccount(): Account {
        val acc = Account(nextUserId.getAndIncrement(), randomKey(24))
        tokens[acc.token] = acc
        return acc
    }

    /** Issues a new token, handed out by the next /v1/sub; the old one keeps working. */
    fun rotateToken(acc: Account): String {
        acc.token = randomKey(24)
        tokens[acc.token] = acc
        return acc.token
    }

    fun activationLink(acc: Account) = "way://activate?token=${acc.token}&host=${URLEncoder.encode(url, "UTF-8")}"

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            route(ex)
        } catch (e: Exception) {
            err(500, e.toString())
        }
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, String> {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (method == "GET" && path == "/rendezvous") return 200 to rendezvousLinks.joinToString("\n")
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val acc = tokens[token] ?: return err(401, "invalid_token")
        val body = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        synchronized(acc) {
            return when {
                method == "GET" && path == "/v1/me" -> 200 to me(acc)
                method == "GET" && path == "/v1/sub" -> 200 to sub(acc)
                method == "POST" && path == "/v1/lease" ->
                    if (leaseDown) err(503, "lease service unavailable") else lease(acc, body, query, query["server"].orEmpty(), true)
                method == "POST" && path.matches(Regex("/worker/[^/]+/lease")) -> {
                    val node = nodes.find { it.id == path.split('/')[2] }
                    if (node == null || !node.workerUp) err(503, "worker unavailable") else lease(acc, body, query, node.id, false)
                }
                method == "POST" && path == "/v1/devices" -> registerDevice(acc, body)
                method == "DELETE" && path.startsWith("/v1/devices/") ->
                    if (acc.devices.remove(URLDecoder.decode(path.removePrefix("/v1/devices/"), "UTF-8")) != null) 200 to "{}"
                    else err(404, "no such device")
                method == "POST" && path == "/v1/heartbeat" -> heartbeat(acc, body)
                method == "POST" && path == "/v1/usage/tick" -> paywall(acc) ?: run { acc.ticks++; 200 to "{}" }
                method == "POST" && path == "/v1/release" -> {
                    sessions.remove(body.optString("session_uuid"))
                    200 to "{}"
                }
                else -> err(404, "not found")
            }
        }
    }

    private fun me(acc: Account) = JSONObject()
        .put("user_id", acc.userId)
        .put("is_active", acc.isActive)
        .put("active_until", acc.paidUntil)
        .put("paid_until", acc.paidUntil)
        .put("trial_until", 0)
        .put("traffic_used_bytes", acc.trafficUsed)
        .put("traffic_limit_bytes", acc.trafficLimit)
        .put("traffic_mode", acc.trafficMode)
        .toString()

    private fun sub(acc: Account): String {
        val servers = JSONArray()
        for (n in nodes) {
            val worker = "$url/worker/${n.id}/lease"
            servers.put(JSONObject()
                .put("id", n.id).put("name", n.name).put("country", n.country).put("online", n.online)
                .put("endpoints", JSONArray()
                    .put(JSONObject().put("type", "vless-reality").put("worker_lease_url", "$worker?type=direct"))
                    .put(JSONObject().put("type", "hysteria2").put("worker_lease_url", "$worker?type=direct"))
                    .put(JSONObject().put("type", "bypass-vk").put("worker_lease_url", "$worker?platform=vk"))))
        }
        return JSONObject().put("servers", servers).put("user", JSONObject().put("token", acc.token)).toString()
    }

    /** 402 for an expired account, 403 traffic_quota_exceeded once its traffic reaches the limit. */
    private fun paywall(acc: Account): Pair<Int, String>? = when {
        !acc.isActive -> 402 to JSONObject().put("error", "subscription_expired")
            .put("paid_until", acc.paidUntil).put("paylink_tg", "$url/pay/${acc.userId}").toString()
        acc.trafficLimit > 0 && acc.trafficUsed >= acc.trafficLimit -> err(403, "traffic_quota_exceeded")
        else -> null
    }

    private fun lease(acc: Account, body: JSONObject, query: Map<String, String>, nodeId: String, withAddress: Boolean): Pair<Int, String> {
        paywall(acc)?.let { return it }
        val platform = when {
            query["type"] == "direct" -> "direct"
            query["platform"] != null -> query.getValue("platform")
            else -> return err(400, "type or platform required")
        }
        val node = nodes.firstOrNull { it.online && (nodeId.isEmpty() || it.id == nodeId) } ?: return err(503, "pool empty")
        val s = Session(UUID.randomUUID().toString(), acc, body.optString("device_uid"), node, platform)
        sessions[s.uuid] = s
        val j = JSONObject().put("session_uuid", s.uuid).put("platform", platform).put("expires_in", 600)
        if (platform == "direct") {
            if (withAddress) j.put("address", "127.0.0.1")
            j.put("vless_uuid", UUID.randomUUID().toString())
                .put("hy2_password", randomKey(16))
                .put("reality_public_key", randomKey(32))
                .put("reality_short_id", randomKey(4))
                .put("sni", "${node.id}.example.net")
                .put("flow", "xtls-rprx-vision")
                .put("vless_port", 443)
                .put("hy2_port", 8443)
                .put("dns", "local")
        } else {
            j.put("join_link", "$url/call/${randomKey(9)}")
                .put("vk_app_id", "1").put("vk_api_version", "5.0")
                .put("vk_app_version", "1.0").put("vk_protocol_version", "1")
        }
        return 200 to j.toString()
    }

    private fun registerDevice(acc: Account, body: JSONObject): Pair<Int, String> {
        val uid = body.optString("device_uid")
        if (!acc.devices.containsKey(uid) && acc.devices.size >= acc.deviceLimit) {
            val devices = JSONArray()
            acc.devices.forEach { (id, name) -> devices.put(JSONObject().put("device_uid", id).put("display_name", name)) }
            return 409 to JSONObject().put("error", "device_limit_exceeded")
                .put("limit", acc.deviceLimit).put("devices", devices).toString()
        }
        acc.devices[uid] = body.optString("display_name")
        return 200 to "{}"
    }

    private fun heartbeat(acc: Account, body: JSONObject): Pair<Int, String> {
        val s = sessions[body.optString("session_uuid")] ?: return err(404, "no such session")
        if (s.account !== acc) return err(403, "session not yours")
        if (!acc.isActive) return paywall(acc)!!
        acc.trafficUsed += body.optLong("bytes")
        return paywall(acc) ?: (200 to "{}")
    }

    companion object {
        private val random = java.security.SecureRandom()

        fun now() = System.currentTimeMillis() / 1000

        fun randomKey(bytes: Int): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

        private fun err(code: Int, error: String) = code to JSONObject().put("error", error).toString()

        @JvmStatic
        fun main(args: Array<String>) {
            val server = WlbStubServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("activation server stand-in on ${server.url}")
            println("activation link: ${server.activationLink(server.addAccount())}")
        }
    }
}
