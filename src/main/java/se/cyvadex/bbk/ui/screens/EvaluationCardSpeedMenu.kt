/*
 * Fills a dropdown with one item per speed tier, each labelled by SpeedTierLabel. A click passes
 * the tier's speedId to onEvalSpeedChange, then sets speedMenuExpanded to false so the menu
 * closes.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import se.cyvadex.bbk.BbkViewModel

internal class EvaluationCardSpeedMenu(
    private val speedTiers: List<BbkViewModel.SubscriptionSpeed>,
    private val onEvalSpeedChange: (String) -> Unit,
    private val speedMenuExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(menuScope: ColumnScope) {
        // Items keep the order of speedTiers, and an empty list leaves the menu with no items.
        for (speed in speedTiers) {
            DropdownMenuItem(
                text = { SpeedTierLabel(speed)() },
                onClick = {
                    onEvalSpeedChange(speed.speedId)
                    speedMenuExpanded.value = false
                },
            )
        }
    }
}
