/*
 * Immutable value for one news item, with the HTML body in conteudoHtml and display strings beside
 * it.
 */
package br.com.cyvirel.radioguacu.app.data

data class NewsDetail(
    val id: Long,
    val titulo: String,
    val slug: String,
    val resumo: String,
    val conteudoHtml: String,
    val fonte: String,
    val categoriaNome: String,
    val tempoRelativo: String,
    val autorNome: String,
    val imagemUrl: String,
)
