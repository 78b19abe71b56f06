package cn.galnevia.app.ui.createroute

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.galnevia.app.data.LastFix

/** Harness: CreateRouteScreen with a view model set up from the fixture named by [kind]. */
@Composable
fun CreateRouteHarness(kind: String) {
    // Keyed on kind: a new kind rebuilds the view model and reseeds the last fix.
    val model = remember(kind) {
        // Runs before the view model is constructed and the fixture is applied.
        LastFix.update(Fx.me.lat, Fx.me.lon)
        CreateRouteViewModel().apply { Fx.apply(kind, this) }
    }
    // Only the "routegen-menu" fixture opens routegen fully.
    CreateRouteScreen(
        model = model, fullScreen = (kind == "routegen-menu"),
    )
}
