package bypass.whitelist.util

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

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
}
