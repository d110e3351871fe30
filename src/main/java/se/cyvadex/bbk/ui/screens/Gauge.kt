/*
 * Draws a circular speed gauge whose needle angle follows a logarithmic mapping of a speed in
 * Mbps. speedToAngle turns the speed into 0–266 degrees. BBKGauge animates toward that angle and
 * paints the dial in SVG-style units scaled to the canvas width. It then draws the needle, rotated
 * about its hole, which sits at the canvas centre.
 */
package se.cyvadex.bbk.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.withTransform
import se.cyvadex.bbk.ui.theme.BBKOcean

// Log scale: 0.1 Mbps → 0°, 1000 Mbps → 266°
fun speedToAngle(mbps: Float): Float {
    // The logarithm is undefined at zero or below, so such speeds map straight to the start angle.
    if (mbps <= 0f) return 0f
    val speedInBitsPS = mbps * 1e6
    val startBitsPS = 100_000.0
    val fullBitsPS = 1e9
    // ln(1e9 / 1e5) = ln(10000) ≈ 9.21, spread over 266 degrees, gives about 0.0346 per degree.
    val scale = kotlin.math.ln(fullBitsPS / startBitsPS) / 266.0
    val speed = kotlin.math.ln(speedInBitsPS / startBitsPS)
    // For example, 10 Mbps gives ln(100) ≈ 4.61, and 4.61 / 0.0346 ≈ 133°, which is mid-dial.
    // Speeds under 0.1 Mbps give a negative log and are clamped to 0. Speeds over 1000 Mbps are
    // clamped to 266.
    return (speed / scale).toFloat().coerceIn(0f, 266f)
}

// ── Gauge composable ───────────────────────────────────────────────────
@Composable
fun BBKGauge(mbps: Float, modifier: Modifier = Modifier) {
    // Each new mbps restarts an 800 ms tween from the current angle, so the needle sweeps instead
    // of jumping.
    val angle by animateFloatAsState(
        targetValue   = speedToAngle(mbps),
        animationSpec = tween(800),
        label         = "gaugeAngle",
    )

    Canvas(modifier = modifier) {
        // s = pixels per SVG unit;  cx/cy = canvas centre
        val s  = size.width / 106f
        val cx = size.width  / 2f
        val cy = size.height / 2f

        // The rings use c, but the dots below use absolute SVG coordinates from the top-left
        // corner. Both only line up when the canvas is about as tall as it is wide.
        val c = Offset(cx, cy)

        // ── Static dial rings ──────────────────────────────────────────
        drawCircle(color = Color.White,
            radius = 52.9f * s, center = c)
        // The rings are painted largest first, each over the last. The visible result is an ocean
        // band between radii 45.3 and 49 units, with white on both sides.
        drawCircle(color = Color.White,
            radius = 50.5f * s, center = c)
        drawCircle(
            color  = BBKOcean,
            radius = 49f * s,
            center = c,
        )
        drawCircle(
            color  = Color.White,
            radius = 45.3f * s,
            center = c,
        )
        drawCircle(
            color  = Color.White,
            radius = 44.1f * s,
            center = c,
        )

        // ── Segment dots (BBKOcean fill, 13 total) ──
        listOf(
            1.8f  to Pair(25.5f, 78.1f),
            1.8f  to Pair(16.6f, 66.3f),
            1.8f  to Pair(16.6f, 38.9f),
            1.8f  to Pair(25.5f, 26.5f),
            1.8f  to Pair(37.8f, 16.6f),
            2.7f  to Pair(52.9f, 12.3f),   // larger dot, top
            2.7f  to Pair(13.3f, 53.4f),   // larger dot, left
            1.8f  to Pair(80.3f, 78.1f),
            1.8f  to Pair(89.1f, 66.3f),
            1.8f  to Pair(89.1f, 38.9f),
            1.8f  to Pair(80.3f, 26.5f),
            1.8f  to Pair(67.9f, 16.6f),
            2.7f  to Pair(92.4f, 53.4f),   // larger dot, right
        ).forEach { (r, pos) ->
            drawCircle(
                color  = BBKOcean,
                radius = r * s,
                center = Offset(pos.first * s, pos.second * s),
            )
        }

        // ── Needle (SVG units, scaled to canvas) ──
        val ptrScale = s * 0.94058645f
        // Pivot point of the needle in SVG units
        val pivotSVGx = 20.2f
        // This pivot is close to the centre of the hole path, so the needle turns around its hole.
        val pivotSVGy = 11.2f

        // The transform steps compose so the needle path is first scaled, then shifted so its
        // pivot sits at the origin. It is then rotated by angle and finally moved to the canvas
        // centre.
        withTransform({
            translate(cx, cy)
            rotate(degrees = angle, pivot = Offset.Zero)
            translate(-pivotSVGx * ptrScale, -pivotSVGy * ptrScale)
            scale(ptrScale, ptrScale, Offset.Zero)
        }) {
            // Needle body
            drawPath(
                path  = Path().apply {
                    // The tip is at (0, 29.5), down and left of the pivot, so at 0 degrees the
                    // needle points to the lower left.
                    moveTo(27.7f, 18.3f)
                    cubicTo(23.4f, 22.2f, 0f, 29.5f, 0f, 29.5f)
                    cubicTo(0f, 29.5f, 9.4f, 6.8f, 13.6f, 3.0f)
                    cubicTo(17.8f, -0.9f, 24.4f, -0.6f, 28.3f, 3.7f)
                    cubicTo(32.2f, 7.9f, 31.9f, 14.4f, 27.7f, 18.3f)
                    close()
                },
                color = BBKOcean,
                style = Fill,
            )
            // White hole in the needle head
            val hole = Path().apply {
                moveTo(25.4f, 11.4f)
                cubicTo(25.3f, 14.2f, 22.9f, 16.3f, 20.1f, 16.2f)
                cubicTo(17.3f, 16.1f, 15.2f, 13.7f, 15.3f, 10.9f)
                cubicTo(15.4f, 8.1f, 17.8f, 6.0f, 20.6f, 6.1f)
                cubicTo(23.3f, 6.3f, 25.5f, 8.6f, 25.4f, 11.4f)
                close()
            }
            // The hole is painted white on top of the body, not cut out of it.
            drawPath(path = hole, color = Color.White, style = Fill)
        }

        // ── Centre white circle r=2.5 (on top of needle) ──────────
        drawCircle(color = Color.White, radius = 2.5f * s, center = c)
    }
}
