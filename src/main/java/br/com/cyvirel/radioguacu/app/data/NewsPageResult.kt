/*
 * Bundles a list of NewsItem entries with a required hasMore flag.
 */
package br.com.cyvirel.radioguacu.app.data

data class NewsPageResult(
    val items: List<NewsItem>,
    val hasMore: Boolean
)
