/*
 * Maps each theme choice to the string stored as a preference, and maps strings back.
 */
package br.com.cyvirel.radioguacu.app.ui

enum class ThemeMode(val prefValue: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        fun fromPref(value: String?): ThemeMode {
            // Null or unknown values, for example "sepia", fall back to SYSTEM, so a missing or
            // stale preference still gives a usable mode.
            return entries.firstOrNull { it.prefValue == value } ?: SYSTEM
        }
    }
}
