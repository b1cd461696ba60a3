package bypass.whitelist

import android.app.Application
import bypass.whitelist.util.LocaleHelper
import bypass.whitelist.util.Prefs

/** Готовит настройки и язык один раз на процесс: сервисы работают и без активности. */
class WayApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        LocaleHelper.applyStored()
    }
}
