/*
 * Starts live playback using whatever snapshot the live state holds right now.
 */
package br.com.cyvirel.radioguacu.app.ui

import android.content.Context
import androidx.compose.runtime.State

internal fun AppViewModel.playLive(context: Context, liveState: State<LiveUiState>) {
    // Any missing snapshot, station or now-playing value becomes an empty string.
    playLive(context, liveState.value.snapshot?.station?.streamUrl.orEmpty(), liveState.value.snapshot?.station?.nome.orEmpty(), liveState.value.snapshot?.nowPlaying?.nome.orEmpty())
}
