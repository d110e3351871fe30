/*
 * Shows one server option's name as a single text in the BBK font.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import se.cyvadex.bbk.BbkViewModel
import se.cyvadex.bbk.ui.theme.BBKFont

internal class ServerOptionLabel(
    private val option: BbkViewModel.ServerOption,
) {
    /**
     * Called as ServerOptionLabel(option)() from inside another composable.
     */
    @Composable
    operator fun invoke() {
        Text(option.name, fontFamily = BBKFont)
    }
}
