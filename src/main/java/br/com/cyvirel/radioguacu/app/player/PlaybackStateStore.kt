/*
 * Keeps one shared playback UI state for the whole process: readers collect the read-only flow,
 * and writers call update.
 */
package br.com.cyvirel.radioguacu.app.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PlaybackStateStore {

    private val _state = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()

    /**
     * Replaces the whole state at once; setting a value equal to the current one emits nothing
     * new.
     */
    fun update(newState: PlaybackUiState) {
        _state.value = newState
    }
}
