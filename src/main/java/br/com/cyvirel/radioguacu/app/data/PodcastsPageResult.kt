/*
 * Bundles a list of PodcastItem entries with a required hasMore flag.
 */
package br.com.cyvirel.radioguacu.app.data

data class PodcastsPageResult(
    val items: List<PodcastItem>,
    val hasMore: Boolean
)
