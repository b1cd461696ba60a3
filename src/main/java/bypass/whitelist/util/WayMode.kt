package bypass.whitelist.util

/** Как идёт трафик: напрямую через sing-box или через звонок (обход). */
enum class WayMode { DIRECT, BYPASS }
