package br.com.cyvirel.radioguacu.app.data

/**
 * The program now playing (not a schedule slot); isLive marks it as on air.
 */
data class LiveProgram(
    val nome: String,
    val apresentador: String,
    val inicio: String,
    val fim: String,
    val coverUrl: String,
    val isLive: Boolean,
)
