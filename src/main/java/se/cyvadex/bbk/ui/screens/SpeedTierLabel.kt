/*
 * Renders a speed tier's description as BBK-font text; EvaluationCardSpeedMenu uses it to label
 * each of its items.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import se.cyvadex.bbk.BbkViewModel
import se.cyvadex.bbk.ui.theme.BBKFont

internal class SpeedTierLabel(
    private val speed: BbkViewModel.SubscriptionSpeed,
) {
    @Composable
    operator fun invoke() {
        Text(text = speed.description, fontFamily = BBKFont)
    }
}
