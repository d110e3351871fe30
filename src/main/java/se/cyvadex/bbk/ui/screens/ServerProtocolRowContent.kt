/*
 * Draws the closed face of a server picker: the selected server's name in small BBK-font text,
 * followed by a drop-down arrow. It holds no state and handles no clicks. The caller supplies the
 * list and the currently selected URL.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import se.cyvadex.bbk.BbkViewModel
import se.cyvadex.bbk.L10n
import se.cyvadex.bbk.ui.theme.BBKFont

internal class ServerProtocolRowContent(
    private val servers: List<BbkViewModel.ServerOption>,
    private val selectedServerUrl: String,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The label falls back in order: the option whose URL matches, then the first option,
            // then a localized prompt. For example, an unknown URL with servers [A, B] shows A's
            // name.
            val sel = servers.firstOrNull { it.url == selectedServerUrl }?.name ?: servers.firstOrNull()?.name ?: L10n.tr("Select server")
            Text(sel, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, fontFamily = BBKFont)
            Icon(
                Icons.Default.ArrowDropDown,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
