/*
 * Wraps the backend's HTTP API and, for leases, the worker's lease URL, turning JSON responses
 * into Kotlin data classes and HTTP error codes into typed exceptions. All backend calls send the
 * Bearer token and go through post, get or getText, which share readBodyText: readBodyText reads
 * the status code, maps 401, 402, 403 and 409 to their exceptions and returns the body text for
 * 2xx. The subscription call returns the server list with endpoints. From that list, a lease is
 * obtained either through the backend or directly at a worker. The lease carries the VK and
 * VLESS/HY2 parameters used to connect.
 */
package bypass.whitelist.way

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент HTTP API бэкенда (/v1/...), авторизация — Bearer-токен.
 */
class WlbApi(private val baseUrl: String, private val token: String) {

    // Точка подключения сервера: тип и URL аренды у воркера.
    data class Endpoint(val type: String, val workerLeaseUrl: String)

    /**
     * Filled only by parseLease: missing string keys become empty strings, missing ports become 0,
     * and expiresIn falls back to 600.
     */
    data class Lease(
        val sessionUuid: String,
        val platform: String,
        val joinLink: String,
        val expiresIn: Int,
        val vkAppId: String,
        val vkApiVersion: String,
        val vkAppVersion: String,
        val vkProtocolVersion: String,
        // Параметры VLESS/HY2-канала:
        val address: String,
        val vlessUuid: String,
        val hy2Password: String,
        val realityPublicKey: String,
        val realityShortId: String,
        val sni: String,
        val flow: String,
        val vlessPort: Int,
        val hy2Port: Int,
        val dns: String,
    )

    // 402: подписка истекла; paidUntil и ссылка на оплату из ответа.
    class PaymentRequiredException(val paidUntil: Long, val paylink: String) :
        IOException("subscription_expired")

    // 401/403: устройство нужно привязать заново; reason — поле error ответа или «HTTP код».
    class ReactivationRequiredException(val reason: String) : IOException(reason)

    // 401/403 с error = traffic_quota_exceeded: исчерпан лимит трафика.
    class QuotaExceededException : IOException("traffic_quota_exceeded")

    // 409: превышен лимит устройств; limit и список devices из ответа.
    class DeviceLimitException(val limit: Int, val devices: JSONArray) :
        IOException("device_limit_exceeded")

    /**
     * Built by parseSub. Absent keys give empty strings, online = false and an empty endpoint
     * list.
     */
    data class ServerInfo(
        val id: String,
        val name: String,
        val country: String,
        val online: Boolean,
        val endpoints: List<Endpoint> = emptyList(),
    )

    // GET /v1/me: состояние подписки и трафика.
    data class Status(
        val userId: Long,
        val isActive: Boolean,
        val activeUntil: Long,
        val paidUntil: Long,
        val trialUntil: Long,
        val trafficUsedBytes: Long,
        val trafficLimitBytes: Long,
        val trafficMode: String,
    )

    // GET /v1/sub: список серверов; rotatedToken — новый токен, если сервер его сменил;
    // raw — исходный текст ответа.
    data class Sub(val servers: List<ServerInfo>, val rotatedToken: String?, val raw: String)

    /**
     * Fetches the text rather than a JSONObject so that Sub.raw can keep the exact response.
     */
    fun sub(): Sub = parseSub(getText("/v1/sub"))

    /**
     * An absent servers or endpoints array is treated as empty. An element that is not an object
     * makes getJSONObject throw.
     */
    fun parseSub(text: String): Sub {
        val obj = JSONObject(text)
        val arr = obj.optJSONArray("servers") ?: JSONArray()
        val servers = (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            val eps = s.optJSONArray("endpoints") ?: JSONArray()
            val endpoints = (0 until eps.length()).map { k ->
                val e = eps.getJSONObject(k)
                Endpoint(e.optString("type"), e.optString("worker_lease_url"))
            }
            ServerInfo(
                id = s.optString("id"),
                name = s.optString("name"),
                country = s.optString("country"),
                online = s.optBoolean("online"),
                endpoints = endpoints,
            )
        }
        // Токен считается сменённым, только если он непустой и отличается от текущего.
        val fresh: String? = obj.optJSONObject("user")?.optString("token")
        // For example, if the current token is "a" and the response has user.token = "b", rotated
        // = "b". If the response has "a" or "", rotated = null.
        val rotated = if (!fresh.isNullOrEmpty() && fresh != token) fresh else null
        return Sub(servers, rotated, text)
    }

    // POST /v1/lease: аренда сессии, при непустом server — на выбранном сервере.
    fun lease(deviceUid: String, direct: Boolean, server: String = ""): Lease {
        // Direct leases use type=direct, others use platform=vk. Either way the path already has a
        // query, so server is appended with &.
        val path = if (direct) "/v1/lease?type=direct" else "/v1/lease?platform=vk"
        // The server id is URL-encoded, so "de 1" becomes "&server=de+1".
        val full = if (server.isNotEmpty()) "$path&server=${URLEncoder.encode(server, "UTF-8")}" else path
        val body = JSONObject().put("device_uid", deviceUid).toString()
        return parseLease(post(full, body))
    }

    // Аренда напрямую у воркера по worker_lease_url из /v1/sub.
    fun leaseAtWorker(workerLeaseUrl: String, deviceUid: String): Lease {
        val body = JSONObject().put("device_uid", deviceUid).toString()
        // Uses the absolute worker URL, not baseUrl, with shorter timeouts (6 s connect, 10 s
        // read) than the backend calls.
        val conn = URL(workerLeaseUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 6000
        conn.readTimeout = 10000
        // readBody runs before disconnect in finally, so its status-code mapping and exceptions
        // apply here just as for backend calls.
        val obj = try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            readBody(conn)
        } finally {
            conn.disconnect()
        }
        // Хост из URL воркера — запасной address, если ответ его не содержит.
        val fromHost = try { URI(workerLeaseUrl).host } catch (e: Exception) { null }
        return parseLease(obj, fromHost.orEmpty())
    }

    // fallbackHost подставляется, когда address в ответе пуст.
    private fun parseLease(obj: JSONObject, fallbackHost: String = "") = Lease(
        sessionUuid = obj.optString("session_uuid"),
        platform = obj.optString("platform"),
        joinLink = obj.optString("join_link"),
        expiresIn = obj.optInt("expires_in", 600),
        vkAppId = obj.optString("vk_app_id"),
        vkApiVersion = obj.optString("vk_api_version"),
        vkAppVersion = obj.optString("vk_app_version"),
        vkProtocolVersion = obj.optString("vk_protocol_version"),
        address = obj.optString("address").ifEmpty { fallbackHost },
        vlessUuid = obj.optString("vless_uuid"),
        hy2Password = obj.optString("hy2_password"),
        realityPublicKey = obj.optString("reality_public_key"),
        realityShortId = obj.optString("reality_short_id"),
        sni = obj.optString("sni"),
        flow = obj.optString("flow"),
        vlessPort = obj.optInt("vless_port"),
        hy2Port = obj.optInt("hy2_port"),
        dns = obj.optString("dns"),
    )

    /**
     * The response body is discarded. A 409 still surfaces as DeviceLimitException through
     * readBodyText.
     */
    fun registerDevice(deviceUid: String, displayName: String, appVersion: String) {
        post(
            "/v1/devices",
            JSONObject()
                .put("device_uid", deviceUid)
                .put("os", "android")
                .put("app_version", appVersion)
                .put("display_name", displayName)
                .toString(),
        )
    }

    // DELETE /v1/devices/{uid}; код ответа только запрашивается, не проверяется.
    fun deleteDevice(deviceUid: String) {
        // The device uid is URL-encoded because it becomes a path segment.
        val conn = URL(baseUrl + "/v1/devices/" + URLEncoder.encode(deviceUid, "UTF-8"))
            .openConnection() as HttpURLConnection
        conn.requestMethod = "DELETE"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.connectTimeout = 8000
        conn.readTimeout = 15000
        try {
            // Reading responseCode makes the request actually go out. The status and body are not
            // passed through readBodyText, so no typed exceptions arise here.
            conn.responseCode
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Reports the byte count for a leased session. The response is ignored, but error codes still
     * throw.
     */
    fun heartbeat(uuid: String, deviceUid: String, bytes: Long) {
        post(
            "/v1/heartbeat",
            JSONObject()
                .put("session_uuid", uuid)
                .put("device_uid", deviceUid)
                .put("bytes", bytes)
                .toString(),
        )
    }

    /**
     * Sends the fixed channel "direct" with the device uid. Any 2xx response is ignored.
     */
    fun usageTick(deviceUid: String) {
        post(
            "/v1/usage/tick",
            JSONObject()
                .put("device_uid", deviceUid)
                .put("channel", "direct")
                .toString(),
        )
    }

    // Best-effort: ошибки освобождения сессии игнорируются.
    fun release(uuid: String) {
        // The call is wrapped, so a network failure or any mapped HTTP error is dropped and the
        // caller never sees it.
        try {
            post("/v1/release", JSONObject().put("session_uuid", uuid).toString())
        } catch (_: Exception) {
        }
    }

    /**
     * The uid goes in the query string, encoded. Missing keys in the response give 0, false or "".
     */
    fun me(deviceUid: String): Status {
        val j = get("/v1/me?device_uid=${URLEncoder.encode(deviceUid, "UTF-8")}")
        return Status(
            userId = j.optLong("user_id"),
            isActive = j.optBoolean("is_active"),
            activeUntil = j.optLong("active_until"),
            paidUntil = j.optLong("paid_until"),
            trialUntil = j.optLong("trial_until"),
            trafficUsedBytes = j.optLong("traffic_used_bytes"),
            trafficLimitBytes = j.optLong("traffic_limit_bytes"),
            trafficMode = j.optString("traffic_mode"),
        )
    }

    /**
     * Shared by every backend POST: 8 s connect and 15 s read timeouts, a JSON body, and
     * disconnect in finally even when readBody throws.
     */
    private fun post(path: String, body: String): JSONObject {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 8000
        conn.readTimeout = 15000
        try {
            // The request body must be written before readBody asks for responseCode, because
            // reading the status ends the request phase. toByteArray encodes as UTF-8.
            conn.outputStream.use { it.write(body.toByteArray()) }
            return readBody(conn)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Throws if a 2xx body is not a JSON object.
     */
    private fun get(path: String): JSONObject = JSONObject(getText(path))

    // Сырой GET — тело нужно как есть (Sub.raw).
    private fun getText(path: String): String {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.connectTimeout = 8000
        conn.readTimeout = 15000
        try {
            return readBodyText(conn)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Callers that need an object parse the text returned by readBodyText.
     */
    private fun readBody(conn: HttpURLConnection): JSONObject = JSONObject(readBodyText(conn))

    /**
     * Central error mapping: 402 → PaymentRequiredException, 409 → DeviceLimitException, 401/403 →
     * QuotaExceededException or ReactivationRequiredException, and any other non-2xx code →
     * IOException.
     */
    private fun readBodyText(conn: HttpURLConnection): String {
        val code = conn.responseCode
        // errorStream can be null (for example, an error with no body), and then body becomes
        // "{}". This lets the error branches below still parse an object.
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: "{}"
        when (code) {
            402 -> {
                val j = JSONObject(body)
                throw PaymentRequiredException(
                    paidUntil = j.optLong("paid_until"),
                    paylink = j.optString("paylink_tg"),
                )
            }
            409 -> {
                val j = JSONObject(body)
                throw DeviceLimitException(j.optInt("limit"), j.optJSONArray("devices") ?: JSONArray())
            }
            401, 403 -> {
                // Исчерпанная квота или необходимость перепривязки устройства.
                val j = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
                if (j.optString("error") == "traffic_quota_exceeded") throw QuotaExceededException()
                // For example, a 403 with an empty body gives reason "HTTP 403". One with
                // {"error":"device_revoked"} gives that string as the reason.
                throw ReactivationRequiredException(j.optString("error").ifEmpty { "HTTP $code" })
            }
        }
        // Codes not mapped above, such as 500 or 404, end here with the raw body in the message.
        if (code !in 200..299) throw IOException("HTTP $code: $body")
        return body
    }
}
