/*
 * Builds the Wi-Fi dropdown from a fixed wired choice followed by one item per Wi-Fi category.
 * Each click hands an id string to onEvalWifiChange, then closes the menu through the shared
 * wifiMenuExpanded flag.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import se.cyvadex.bbk.BbkViewModel
import se.cyvadex.bbk.ui.theme.BBKFont

internal class EvaluationCardWifiMenu(
    private val onEvalWifiChange: (String) -> Unit,
    private val wifiCategories: List<BbkViewModel.SubscriptionSpeed>,
    private val wifiMenuExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(menuScope: ColumnScope) {
        // Fixed "wired" entry ahead of the Wi-Fi categories
        DropdownMenuItem(
            text = { Text("Wired") },
            onClick = {
                onEvalWifiChange("wired")
                wifiMenuExpanded.value = false
            },
        )
        // Category items report their speedId, so the caller receives either the literal "wired"
        // or a category id through the same callback.
        for (speed in wifiCategories) {
            DropdownMenuItem(
                text = { Text(text = speed.description, fontFamily = BBKFont) },
                onClick = {
                    onEvalWifiChange(speed.speedId)
                    wifiMenuExpanded.value = false
                },
            )
        }
    }
}
