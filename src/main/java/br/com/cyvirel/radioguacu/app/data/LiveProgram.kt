package br.com.cyvirel.radioguacu.app.data

/**
 * One schedule slot; isLive marks the program currently on air.
 */
data class LiveProgram(
    val nome: String,
    val apresentador: String,
    val inicio: String,
    val fim: String,
    val coverUrl: String,
    val isLive: Boolean,
)
