package cn.galnevia.app.ui.share

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.TrackStore
import cn.galnevia.app.data.UserProfile

/**
 * Composable harness that renders one photo card scenario, selected by route name:
 *  - `photocard-strip`    photo strip of the seeded demo trip
 *  - `photocard-camera`   photo strip of a freshly opened camera trip
 *  - `photocard-empty`    panel for a trip without seeded photos
 *  - `photocard-portrait`, `photocard-square` and any other name: panel for the demo
 *    trip, preselecting one of the seeded photos
 *
 * The harness always seeds the demo photos and exports them on first mount via
 * [PhotoCardFixture.exportAll].
 */
@Composable
fun PhotoCardHarness(name: String) {
    val ctx = LocalContext.current
    // remember runs the seeding once per composition, not on every recomposition; the panel branch
    // indexes up to bitmaps[2], so it needs at least three entries.
    val bitmaps = remember { PhotoCardFixture.seed(ctx) }
    // Stages a phone profile when the hosting activity passes a `pc-nick` extra.
    val rawRoute = remember {
        // The safe cast yields null when the context is not an Activity, so no profile is staged
        // then.
        val intentNick = (ctx as? Activity)?.intent?.getStringExtra("pc-nick")
        intentNick?.let { ProfileStore.stageFixture("phone", null, UserProfile(it)) }
    }

    // Keyed on Unit, the export runs once when the harness enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) { PhotoCardFixture.exportAll(ctx, bitmaps) }

    when (name) {
        "photocard-strip" -> {
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The camera and the strip must get the same trip id.
                val camera = rememberTripCamera("photocard-demo-trip")
                TripPhotoStrip("photocard-demo-trip", camera, {}, Modifier.fillMaxWidth())
            }
        }
        "photocard-empty" -> {
            PhotoCardPanel(data = PhotoCardFixture.demoData(), args = PhotoPanelArgs("photocard-empty-trip")) {}
        }
        "photocard-camera" -> {
            // Opens a journal row for the camera trip before its strip is shown.
            LaunchedEffect(Unit) {
                // Keyed on Unit, so one journal row per mount, stamped with wall-clock
                // milliseconds.
                TrackStore.journalOpen(System.currentTimeMillis(), "photocard-camera-trip")
            }
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val camera = rememberTripCamera("photocard-camera-trip")
                TripPhotoStrip("photocard-camera-trip", camera, {}, Modifier.fillMaxWidth())
            }
        }
        else -> {
            // For example, "photocard-square" selects bitmaps[2], while an unrecognised name falls
            // back to bitmaps[0].
            val variantIndex = when (name) {
                "photocard-portrait" -> 1
                "photocard-square"   -> 2
                else                  -> 0
            }
            val data = PhotoCardFixture.demoData()
            val args = PhotoPanelArgs("photocard-demo-trip", bitmaps[variantIndex])
            PhotoCardPanel(data = data, args = args) {}
        }
    }
}
