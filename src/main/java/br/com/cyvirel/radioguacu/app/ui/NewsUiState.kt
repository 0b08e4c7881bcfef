/*
 * Immutable state for a paged news list, with separate flags for the first load and for loading
 * further pages.
 */
package br.com.cyvirel.radioguacu.app.ui

import br.com.cyvirel.radioguacu.app.data.NewsItem

data class NewsUiState(
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val noticias: List<NewsItem> = emptyList(),
    val errorMessage: String = "",
    val hasMore: Boolean = false,
    val nextPage: Int = 1
)
