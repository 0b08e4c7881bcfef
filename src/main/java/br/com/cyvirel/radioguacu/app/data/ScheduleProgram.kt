/*
 * Immutable schedule entry; inicio and fim stay plain strings, dias holds integer days.
 */
package br.com.cyvirel.radioguacu.app.data

data class ScheduleProgram(
    val id: String,
    val nome: String,
    val inicio: String,
    val fim: String,
    val apresentador: String,
    val banda: String,
    val capaUrl: String,
    val dias: List<Int>,
    val isLive: Boolean
)
