/*
 * Builds a callback that forwards each volume value, with the context, to playback.
 */
package br.com.cyvirel.radioguacu.app.ui

import android.content.Context

internal fun AppViewModel.setVolume(context: Context): (Float) -> Unit =
    { value: Float -> setPlaybackVolume(context, value) }
