/*
 * Builds a callback that applies each chosen theme mode with the context.
 */
package br.com.cyvirel.radioguacu.app.ui

import android.content.Context

internal fun AppViewModel.setTheme(context: Context): (ThemeMode) -> Unit =
    { mode: ThemeMode -> setThemeMode(context, mode) }
