/*
 * Renders the live state's error message as padded text in the theme's error color, for placement
 * inside a column.
 */
package br.com.cyvirel.radioguacu.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.PlayerErrorMessage(state: LiveUiState) {
    Text(
        text = state.errorMessage,
        modifier = Modifier.padding(14.dp),
        color = MaterialTheme.colorScheme.error
    )
}
