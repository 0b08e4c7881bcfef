/*
 * Wraps the view model's togglePlayback call as a context-taking action.
 */
package br.com.cyvirel.radioguacu.app.ui

import android.content.Context

internal fun AppViewModel.togglePlaybackAction(context: Context) {
    togglePlayback(context)
}
