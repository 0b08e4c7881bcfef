/*
 * Shared Compose pieces held as composable lambda values rather than declared as functions, so
 * callers can pass them straight into content slots. Both draw white at reduced alpha.
 */
package br.com.cyvirel.radioguacu.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The icon is drawn at 0.9 alpha, and its content description gives accessibility services a
 * label.
 */
internal val refreshIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Atualizar",
        tint = Color.White.copy(alpha = 0.9f)
    )
}

/**
 * The LazyItemScope receiver means this lambda can only run inside a lazy list item, such as
 * item(content = footerCredit). Full width with centred text puts the credit in the middle of the
 * row, at a dimmer 0.6 alpha than the refresh icon.
 */
internal val footerCredit: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        text = "Por: Nordvale Labs",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        color = Color.White.copy(alpha = 0.6f),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelSmall
    )
}
