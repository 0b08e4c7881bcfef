/*
 * Immutable set of flags plus a message, defaulting to enabled and permitted but not configured.
 */
package br.com.cyvirel.radioguacu.app.ui

data class PushUiState(
    val enabled: Boolean = true,
    val permitted: Boolean = true,
    val configured: Boolean = false,
    val syncing: Boolean = false,
    val message: String = ""
)
