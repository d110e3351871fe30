/*
 * Draws a modal side drawer over the whole screen while a caller-held open flag is true, and draws
 * nothing while it is false. A full-screen dimmed layer closes the drawer when tapped, and a 280dp
 * panel on top of it lists the given menu items under a title and divider. Each row runs the
 * item's own action and then asks the caller to close the drawer, so the caller owns the open flag
 * and must set it false in onClose.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import se.cyvadex.bbk.ui.theme.BBKCyberspace
import se.cyvadex.bbk.ui.theme.BBKConcrete
import se.cyvadex.bbk.ui.theme.BBKFont
import se.cyvadex.bbk.ui.theme.BBKOcean
import se.cyvadex.bbk.ui.theme.BBKOceanDark
import se.cyvadex.bbk.ui.theme.BBKSnow

/**
 * A side drawer menu overlay with a dimmed backdrop and a drawer panel at the start edge.
 */
@Composable
fun DrawerOverlay(
    isOpen: Boolean,
    items: List<DrawerMenuItem>,
    onClose: () -> Unit
) {
    // Returning early removes the whole overlay from composition, so the backdrop, panel and
    // animation state exist only while the drawer is open.
    if (!isOpen) return

    // Past the early return isOpen is always true, so the target is 0.5f, which gives black at
    // half opacity over the content behind.
    val backdropAlpha by animateFloatAsState(
        targetValue = if (isOpen) 0.5f else 0f,
        animationSpec = tween(225),
        label = "backdrop"
    )

    // Children of a Box are stacked in order, so the panel declared after the backdrop sits on top
    // of it at the start edge.
    Box(modifier = Modifier.fillMaxSize()) {
        // Dimmed backdrop
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = backdropAlpha))
                .clickable { onClose() }
        )

        // Drawer panel
        Surface(
            modifier = Modifier
                .fillMaxHeight()
                .width(280.dp)
                .shadow(8.dp, RoundedCornerShape(topStart = 0.dp, topEnd = 8.dp, bottomEnd = 8.dp, bottomStart = 0.dp)),
            shape = RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp),
            color = BBKSnow
        ) {
            // The 48dp top padding pushes the title below the top of the screen.
            Column(
                modifier = Modifier
                    .padding(top = 48.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // App title in drawer
                Text(
                    text = "Bredbandskollen",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                    color = BBKOcean,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = BBKFont
                )

                // Divider separates the title from the item rows.
                HorizontalDivider(color = BBKConcrete)

                Spacer(modifier = Modifier.height(8.dp))

                // Menu items
                items.forEach { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The item's action runs before onClose, so it takes effect before
                                // the caller is told to hide the drawer.
                                item.onClick()
                                onClose()
                            }
                            .padding(horizontal = 24.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The description is null because the label text next to the icon already
                        // names the row.
                        Icon(
                            imageVector = item.icon,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = BBKOceanDark
                        )
                        // 16dp gap between the 22dp icon and the label.
                        Spacer(modifier = Modifier.width(16.dp))
                        Text(
                            text = item.label,
                            color = BBKCyberspace,
                            fontSize = 16.sp,
                            fontFamily = BBKFont
                        )
                    }
                }
            }
        }
    }
}
