package bypass.whitelist.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Настройки приложения. Заполняется один раз на процесс из [bypass.whitelist.WayApp], так как
 * сервисы работают и без активности.
 */
object Prefs {
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.getSharedPreferences("way_prefs", Context.MODE_PRIVATE)
    }

    /** Выбранный сервер; пустая строка — автовыбор. */
    var preferredServer: String
        get() = sp.getString("preferred_server", "").orEmpty()
        set(v) = sp.edit().putString("preferred_server", v).apply()

    var connectOnStart: Boolean
        get() = sp.getBoolean("connect_on_start", false)
        set(v) = sp.edit().putBoolean("connect_on_start", v).apply()

    var notifications: Boolean
        get() = sp.getBoolean("notifications", true)
        set(v) = sp.edit().putBoolean("notifications", v).apply()

    var showLogs: Boolean
        get() = sp.getBoolean("show_logs", false)
        set(v) = sp.edit().putBoolean("show_logs", v).apply()

    var lang: String
        get() = sp.getString("lang", "ru").orEmpty()
        set(v) = sp.edit().putString("lang", v).apply()

    /** Последний ответ /v1/sub как есть. */
    var cachedSubJson: String
        get() = sp.getString("cached_sub_json", "").orEmpty()
        set(v) = sp.edit().putString("cached_sub_json", v).apply()

    /** SOCKS-порт sing-box, который VPN-сервис передаёт движку пакетов. */
    val socksPort: Long
        get() = sp.getLong("socks_port", 0L)

    fun setSocksPort(port: Long) {
        sp.edit().putLong("socks_port", port).apply()
    }
}
