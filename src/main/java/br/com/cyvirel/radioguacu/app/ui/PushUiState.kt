package br.com.cyvirel.radioguacu.app.ui

/**
 * Push is assumed enabled and available until a sync says otherwise.
 */
data class PushUiState(
    val isEnabled: Boolean = true,
    val isAvailable: Boolean = true,
    val isConfiguredInCms: Boolean = false,
    val isSyncing: Boolean = false,
    val errorMessage: String = ""
)
