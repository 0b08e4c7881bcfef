/*
 * Immutable state for the live screen, which starts out loading with no snapshot.
 */
package br.com.cyvirel.radioguacu.app.ui

import br.com.cyvirel.radioguacu.app.data.RadioSnapshot

data class LiveUiState(
    val isLoading: Boolean = true,
    val snapshot: RadioSnapshot? = null,
    val errorMessage: String = ""
)
