/*
 * Shows a profile hashkey in small monospace text in the theme's onSurface colour.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

internal class ProfileHashkeyText(val hashkey: String?) {
    @Composable
    operator fun invoke() {
        // A null hashkey shows a dash placeholder instead of empty text.
        Text(
            text = hashkey ?: "–",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp, fontFamily = FontFamily.Monospace
        )
    }
}
