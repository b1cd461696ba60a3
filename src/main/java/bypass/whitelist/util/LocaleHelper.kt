package bypass.whitelist.util

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Применение языка приложения.
 */
object LocaleHelper {

    /** Применить язык ко всему приложению. */
    fun apply(lang: String) {
        // Takes comma-separated BCP 47 tags; AppCompat recreates running activities to apply them.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang))
    }

    /** Применить сохранённый в настройках язык. */
    fun applyStored() {
        apply(Prefs.lang)
    }

    /**
     * Контекст активности с сохранённым языком: хост без системного выбора языка приложения
     * (Robolectric) сам его не применяет.
     */
    fun wrap(base: Context): Context {
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(Prefs.lang))
        return base.createConfigurationContext(config)
    }
}
