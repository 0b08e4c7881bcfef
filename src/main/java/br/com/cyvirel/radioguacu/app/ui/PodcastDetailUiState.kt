/*
 * Immutable state for a single podcast keyed by slug, which starts out not loading.
 */
package br.com.cyvirel.radioguacu.app.ui

import br.com.cyvirel.radioguacu.app.data.PodcastDetail

data class PodcastDetailUiState(
    val slug: String = "",
    val isLoading: Boolean = false,
    val podcast: PodcastDetail? = null,
    val errorMessage: String = ""
)
