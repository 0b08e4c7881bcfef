/*
 * Immutable podcast record holding every PodcastItem field plus publicadoEm and audioUrl.
 */
package br.com.cyvirel.radioguacu.app.data

/**
 * duracaoSegundos is the only nullable field, so readers must handle null.
 */
data class PodcastDetail(
    val id: Long,
    val titulo: String,
    val slug: String,
    val descricao: String,
    val tipo: String,
    val apresentador: String,
    val duracaoSegundos: Int?,
    val publicadoEm: String,
    val tempoRelativo: String,
    val categoriaNome: String,
    val audioUrl: String,
    val capaUrl: String
)
