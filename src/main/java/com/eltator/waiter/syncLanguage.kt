/*
 * Saves the UI state's language in preferences and switches the app's AppCompat locales to it,
 * skipping both steps when the language is blank.
 */
package com.eltator.waiter

import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.State
import androidx.core.os.LocaleListCompat

internal fun syncLanguage(preferences: SharedPreferences, ui: State<UiState>) {
    val language = ui.value.language
    if (language.isNotBlank()) {
        preferences.edit().putString("language", language).apply()
        val currentLocale = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        // The comparison uses the full tag string, so "en" and "en-US" count as different, and the
        // locale is set only when they differ, which avoids needless activity restarts.
        if (currentLocale != language) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language))
        }
    }
}
