/*
 * A fixed set of supported content languages, with lookups by code or by native name.
 */
package com.norvario.core.utility

import java.util.Locale

/**
 * The languages the app's content can be translated into: code, name as the language writes
 * itself (as the language pickers list it), the order they are offered in, and their locale.
 */
enum class LanguageManager(val languageCode: String, val languageName: String, val sortOrder: Int, val locale: Locale) {
    ENGLISH("en", "English", 0, Locale.ENGLISH),
    /**
     * Java has no Locale constant for Spanish, so this locale is built from its code.
     */
    SPANISH("es", "Español", 1, Locale("es")),
    FRENCH("fr", "Français", 2, Locale.FRENCH),
    ITALIAN("it", "Italiano", 3, Locale.ITALIAN);

    companion object {
        @JvmStatic
        fun getLanguageFromCode(code: String?): LanguageManager? = entries.firstOrNull { it.languageCode == code }

        @JvmStatic
        fun getLanguageFromName(name: String?): LanguageManager? = entries.firstOrNull { it.languageName == name }
    }
}
