/*
 * Immutable state for a single news item keyed by slug, which starts out not loading.
 */
package br.com.cyvirel.radioguacu.app.ui

import br.com.cyvirel.radioguacu.app.data.NewsDetail

data class NewsDetailUiState(
    val slug: String = "",
    val isLoading: Boolean = false,
    val noticia: NewsDetail? = null,
    val errorMessage: String = ""
)
