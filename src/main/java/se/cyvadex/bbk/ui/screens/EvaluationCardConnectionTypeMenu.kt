/*
 * Fills a dropdown with one item per subscription type, each labelled through ConnectionTypeLabel.
 * Choosing an item reports that type's id to the caller, then closes the menu by clearing the
 * shared expanded flag.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import se.cyvadex.bbk.BbkViewModel

internal class EvaluationCardConnectionTypeMenu(
    private val connectionTypes: List<BbkViewModel.SubscriptionType>,
    private val onEvalTypeChange: (String) -> Unit,
    private val typeMenuExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(menuScope: ColumnScope) {
        // Items keep the order of connectionTypes, and an empty list leaves the menu with no
        // items.
        for (type in connectionTypes) {
            DropdownMenuItem(
                text = { ConnectionTypeLabel(type)() },
                onClick = {
                    onEvalTypeChange(type.id)
                    typeMenuExpanded.value = false
                },
            )
        }
    }
}
