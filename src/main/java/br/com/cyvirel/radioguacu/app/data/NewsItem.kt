/*
 * Immutable news entry whose fields are all required, non-null and compared by value.
 */
package br.com.cyvirel.radioguacu.app.data

data class NewsItem(
    val id: Long,
    val titulo: String,
    val slug: String,
    val resumo: String,
    val categoriaNome: String,
    val tempoRelativo: String,
    val imagemUrl: String
)
