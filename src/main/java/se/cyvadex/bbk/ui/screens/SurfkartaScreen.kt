/*
 * Shows a full-screen web map under a native top bar and reshapes the loaded page to fit a phone.
 * The composable creates a WebView that loads the map page. Each time a load finishes, its client
 * runs the script from surfkartaInjectJs. That script appends a style element holding
 * SURFKARTA_CSS, inserts a localized legend, and schedules resize events and banner removal. The
 * CSS and the script share element ids and a z-index order: map 1, legend 2, filter bar 10,
 * attribution 11, help 999, toggle 1000. Leaving the screen is up to the caller through onBack.
 */
package se.cyvadex.bbk.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import se.cyvadex.bbk.L10n
import se.cyvadex.bbk.ui.theme.BBKFont
import se.cyvadex.bbk.ui.theme.BBKOcean

// Web overrides injected into the map page: hides the site's header, footer and
// cookie banner, pins the map to the viewport and reflows the filter controls,
// attribution and legend so they fit the screen.
// NB: do NOT size #map with 100vh/100vw — vh resolves to 0 in Android's WebView,
// which collapses the map to zero height. The fixed inset stretch (top/left/
// right/bottom: 0) already fills the viewport.
private val SURFKARTA_CSS = """header, footer, .iis-o-header, .iis-o-footer, .iis-o-mega-menu,
.breadcrumbs, .page-header, .wp-block-group:has(.iis-o-header),
.iis-o-footer__logotypes, .iis-o-footer__bottom-links,
.ot-sdk-show-settings, #ot-sdk-btn, .iis-o-footer__link,
#onetrust-consent-sdk, #onetrust-banner-sdk, .onetrust-pc-dark-filter,
#mapScale, #mapSpinner,
nav:not(#mapHelpToggle):not(.map-help-toggle) {
    display: none !important;
}
/* NB: do NOT size #map with 100vh/100vw — vh resolves to 0 in Android's
   WebView, which collapses the map to zero height. The fixed inset stretch
   (top/left/right/bottom: 0) already fills the viewport. */
#map {
    position: fixed !important;
    top: 0 !important;
    left: 0 !important;
    right: 0 !important;
    bottom: 0 !important;
    width: auto !important;
    height: auto !important;
    z-index: 1 !important;
}
/* Keep the toggle above the map, and above the help overlay (z-index 999)
   so its close (X) state stays clickable while help is open. */
#mapHelpToggle {
    position: relative !important;
    z-index: 1000 !important;
}
/* The help overlay is absolutely positioned against a collapsed parent and
   shrinks to ~0 height; make it a full-viewport fixed overlay so its
   centred content is readable and scrollable. Its z-index must stay above
   the injected legend so the legend does not sit on top of it. */
#mapHelp.map-help {
    position: fixed !important;
    inset: 0 !important;
    z-index: 999 !important;
}
/* The tapped-cell info popup is absolutely positioned against a collapsed
   parent, so it ends up below the viewport and is never seen. Pin it to
   the top of the map instead. */
#infoBox.map-info {
    position: fixed !important;
    top: 12px !important;
    left: 50% !important;
    bottom: auto !important;
    transform: translateX(-50%) !important;
    width: auto !important;
    max-width: 280px !important;
    z-index: 2147483647 !important;
}
/* Reflow the filter controls into an inset white bottom bar so the
   dropdowns fit the screen instead of overflowing to the right. */
div.row.align-items-end {
    position: fixed !important;
    bottom: 46px !important;
    left: 10px !important;
    right: 10px !important;
    z-index: 10 !important;
    background: #fff !important;
    padding: 10px 12px !important;
    margin: 0 !important;
    border-radius: 12px !important;
    box-shadow: 0 2px 10px rgba(0,0,0,0.12) !important;
    display: flex !important;
    flex-wrap: wrap !important;
    gap: 6px 10px !important;
}
div.row.align-items-end > div {
    flex: 1 1 44% !important;
    min-width: 0 !important;
    margin: 0 !important;
}
div.row.align-items-end label {
    font-size: 12px !important;
    margin-bottom: 2px !important;
}
select.iis-a-select {
    font-size: 13px !important;
    width: 100% !important;
    max-width: 100% !important;
    box-sizing: border-box !important;
}
/* Leaflet's required attribution ("credits") sits in a strip just below the
   filter bar, so it stays visible instead of being covered. */
.leaflet-control-attribution {
    position: fixed !important;
    top: auto !important;
    bottom: 8px !important;
    left: 12px !important;
    right: 12px !important;
    z-index: 11 !important;
    max-width: none !important;
    background: rgba(255,255,255,0.85) !important;
    padding: 2px 6px !important;
    border-radius: 6px !important;
    font-size: 10px !important;
    line-height: 1.3 !important;
    text-align: right !important;
}
/* Horizontal "Långsamt → Snabbt" legend replacing the web thermometer. It
   lives in the page (not a native overlay) so the help overlay, which has a
   higher z-index, covers it. */
#bbk-map-legend {
    position: fixed !important;
    bottom: 274px !important;
    left: 50% !important;
    transform: translateX(-50%) !important;
    z-index: 2 !important;
    display: flex !important;
    align-items: center !important;
    gap: 6px !important;
    padding: 6px 12px !important;
    border-radius: 8px !important;
    background: rgba(255,255,255,0.92) !important;
    color: #000 !important;
    font-size: 11px !important;
    white-space: nowrap !important;
}
#bbk-map-legend .bbk-legend-bar {
    width: 120px !important;
    height: 8px !important;
    border-radius: 4px !important;
    background: linear-gradient(90deg,
        #FFF8D9, #FFF0C8, #FFE0B7, #FED1B1,
        #FEB8AA, #F4A3A4, #E599A8, #CA99C9) !important;
}"""

// Builds the script that adds SURFKARTA_CSS and the horizontal Slow/Fast legend
// to the page, forces a couple of resize events so the map re-measures, and
// removes the OneTrust banner.
internal fun surfkartaInjectJs(): String {
    // The labels are read on every call, so each injection uses whatever translation L10n returns
    // at the moment the page finishes loading.
    val slow = L10n.tr("Slow")
    val fast = L10n.tr("Fast")
    // The IIFE keeps its variables out of the page's global scope. The old legend is removed
    // before a new one is added, so running the script twice on one document still leaves one
    // legend; a second run does add a second, identical style element. The resizes fire 50 ms and
    // 400 ms after injection and the banner is removed at 100 ms, all measured from when the
    // script runs. trimIndent strips the shared leading indent of the template.
    return """
    (function () {
        var s = document.createElement('style');
        s.textContent = `$SURFKARTA_CSS`;
        document.head.appendChild(s);

        var old = document.getElementById('bbk-map-legend');
        if (old) old.remove();
        var legend = document.createElement('div');
        legend.id = 'bbk-map-legend';
        legend.innerHTML = '<span>$slow</span><span class="bbk-legend-bar"></span><span>$fast</span>';
        document.body.appendChild(legend);

        var resize = function () { window.dispatchEvent(new Event('resize')); };
        setTimeout(resize, 50);
        setTimeout(resize, 400);
        setTimeout(function () {
            var c = document.getElementById('onetrust-consent-sdk');
            if (c) c.remove();
        }, 100);
    })();
""".trimIndent()
}

/**
 * onBack is called only from the chevron button; this composable does not itself intercept the
 * system back gesture.
 */
@Composable
fun SurfkartaScreen(onBack: () -> Unit) {
    // A Column measures its children in order, so the top bar takes its own height first (status
    // bar inset plus 56 dp). The fillMaxSize WebView then gets only the height that is left.
    Column(Modifier.fillMaxSize()) {
        // Native top bar with back chevron (replaces the page's own header).
        Column(Modifier.fillMaxWidth().background(BBKOcean)) {
            // This spacer matches the status bar height, so the ocean background extends behind
            // the status bar while the row's content starts below it.
            Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
            // The 6 dp top padding sits inside the fixed 56 dp height, so the centred content is
            // shifted down slightly within the bar.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(start = 4.dp, top = 6.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    // This accessibility label is a fixed string, while the title beside it goes
                    // through L10n.
                    Icon(Icons.Default.ChevronLeft, contentDescription = "Tillbaka", tint = Color.White)
                }
                Text(L10n.tr("Map"), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = BBKFont)
                // The weighted spacer takes all the remaining width, which keeps the chevron and
                // title packed to the left.
                Spacer(Modifier.weight(1f))
            }
        }

        // The map web page fills the rest of the screen, with the page's
        // global header, footer and cookie banner hidden by the injected script.
        AndroidView(
            factory = {
                WebView(it).apply {
                    // JavaScript must be on both for the map page's own scripts and for
                    // evaluateJavascript to run the injected code.
                    settings.javaScriptEnabled = true
                    // This lets page scripts that use Web Storage (localStorage and
                    // sessionStorage) work inside the WebView.
                    settings.domStorageEnabled = true
                    // Because a WebViewClient is set, links followed in the page load inside this
                    // WebView instead of being handed to another app.
                    webViewClient = object : WebViewClient() {
                        // This fires for each finished load, including later navigations within
                        // the view, so the overrides are re-applied to every page shown here.
                        override fun onPageFinished(view: WebView, url: String) {
                            // The null callback means the script's result is discarded; the
                            // injection runs without waiting on or checking it.
                            view.evaluateJavascript(surfkartaInjectJs(), null)
                        }
                    }
                    // The factory runs only when the view is first created, so the page loads once
                    // when the screen appears and is not reloaded on recomposition.
                    loadUrl("https://speedmap.example/karta/")
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
