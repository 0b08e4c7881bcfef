/*
 * Immutable snapshot of what the player shows. The defaults describe an idle player with no URL,
 * volume 1.0f and no error.
 */
package br.com.cyvirel.radioguacu.app.player

data class PlaybackUiState(
    val currentUrl: String = "",
    val title: String = "",
    val subtitle: String = "",
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val volume: Float = 1.0f,
    val hasError: Boolean = false,
    val errorMessage: String = ""
)
