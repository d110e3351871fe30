/*
 * Fills a dropdown menu with one item per server option, each labelled through ServerOptionLabel.
 * Picking an item passes that option's URL to the callback and then closes the menu by clearing
 * the shared expanded flag.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import se.cyvadex.bbk.BbkViewModel

internal class ServerOptionsMenuContent(
    private val servers: List<BbkViewModel.ServerOption>,
    private val onServerChange: (String) -> Unit,
    private val serverMenuExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // An empty server list yields a menu with no items.
        for (option in servers) {
            DropdownMenuItem(
                text = {
                    ServerOptionLabel(option)()
                },
                onClick = {
                    onServerChange(option.url)
                    serverMenuExpanded.value = false
                },
            )
        }
    }
}
