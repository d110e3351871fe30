/*
 * Holds one navigation drawer entry: its label, icon and click action.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class DrawerMenuItem(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
