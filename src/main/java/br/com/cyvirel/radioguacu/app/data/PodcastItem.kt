/*
 * Immutable podcast entry with PodcastDetail's fields except publicadoEm and audioUrl; only
 * duracaoSegundos may be null.
 */
package br.com.cyvirel.radioguacu.app.data

data class PodcastItem(
    val id: Long,
    val titulo: String,
    val slug: String,
    val descricao: String,
    val tipo: String,
    val apresentador: String,
    val duracaoSegundos: Int?,
    val tempoRelativo: String,
    val categoriaNome: String,
    val capaUrl: String
)
