/*
 * Shows a subscription type's display name as BBK-font text.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import se.cyvadex.bbk.BbkViewModel
import se.cyvadex.bbk.ui.theme.BBKFont

internal class ConnectionTypeLabel(
    private val type: BbkViewModel.SubscriptionType,
) {
    @Composable
    operator fun invoke() {
        // Uppercases only the first character, so "fiber" shows as "Fiber"; an empty name stays
        // empty.
        val text = type.displayName.replaceFirstChar { it.uppercase() }
        Text(text = text, fontFamily = BBKFont)
    }
}
