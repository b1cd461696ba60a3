package bypass.whitelist.way

import java.net.HttpURLConnection
import java.net.URL

/**
 * Запасной источник ссылок на звонок, когда ни сервер активации, ни воркеры не отвечают:
 * текстовый список по адресу [url], одна ссылка в строке.
 */
object RendezvousClient {
    /** Адрес списка; задаётся сборкой или запуском. Пустой — ссылок нет. */
    @Volatile var url: String = ""

    fun fetchLinks(): List<String> {
        if (url.isEmpty()) return emptyList()
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 10000
            try {
                if (conn.responseCode !in 200..299) return emptyList()
                conn.inputStream.bufferedReader().use { r -> r.readLines().map { it.trim() }.filter { it.isNotEmpty() } }
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
