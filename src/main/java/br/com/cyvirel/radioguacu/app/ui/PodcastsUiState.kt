/*
 * Immutable snapshot of a paged podcast list, starting in a loading state with no items and page 1
 * to fetch next.
 */
package br.com.cyvirel.radioguacu.app.ui

import br.com.cyvirel.radioguacu.app.data.PodcastItem

data class PodcastsUiState(
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val podcasts: List<PodcastItem> = emptyList(),
    val errorMessage: String = "",
    val hasMore: Boolean = false,
    val nextPage: Int = 1
)
