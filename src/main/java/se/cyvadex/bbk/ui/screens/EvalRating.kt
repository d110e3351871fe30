/*
 * Three-level rating, each level carrying a display label and a color; POOR uses the theme's
 * BBKRuby.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.ui.graphics.Color
import se.cyvadex.bbk.ui.theme.BBKRuby

enum class EvalRating(val label: String, val color: Color) {
    GOOD("good", Color(0xFF34C759)),
    ACCEPTABLE("acceptable", Color(0xFFFF9500)),
    POOR("poor", BBKRuby)
}
