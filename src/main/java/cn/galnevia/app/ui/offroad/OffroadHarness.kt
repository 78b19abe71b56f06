/*
 * Maps a screenshot name to one offroad screen, rendered with fixed fixture data and a stub
 * OffroadApi in place of the network. OFFROAD_SHOTS lists the names, and OffroadHarness picks the
 * screen for a name with a when expression. Each stub lambda does one of four things: returns a
 * canned OffroadResponse, throws an OffroadException built by fail, calls error, or suspends for a
 * minute so a loading state stays on screen. Local, Route, PublishHarness and GpxPreview wrap the
 * real screens with fixed sources, drafts and no-op callbacks, so each branch only has to supply
 * the api or phase it shows. A name with no branch falls to else and renders nothing.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Route
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.ui.common.SectionLabel
import cn.galnevia.app.ui.common.WtCard

/** Screenshot names rendered by [OffroadHarness]. */
val OFFROAD_SHOTS: Set<String> = setOf(
    "offroad-import-preview", "offroad-import-noele", "offroad-import-notgpx",
    "offroad-import-toolarge", "offroad-import-outofservice", "offroad-import-disjoint",
    "offroad-import-idle", "offroad-import-loading",
    "offroad-saved", "offroad-published", "offroad-rows",
    "offroad-publish-form", "offroad-publish-filled",
    "offroad-publish-400", "offroad-publish-429", "offroad-publish-network", "offroad-publish-201",
    "offroad-entries-ready", "offroad-entries-noloc", "offroad-entries-none",
    "offroad-entries-503", "offroad-entries-429", "offroad-entries-network",
    "offroad-entries-loading",
    "offroad-entries-needlogin", "offroad-entries-nav",
    "offroad-entries-route",
    "offroad-entries-pending",
    "offroad-entries-404",
    "offroad-gpx-checking", "offroad-gpx-paved", "offroad-gpx-paved12", "offroad-gpx-offroad",
    "offroad-gpx-failed", "offroad-gpx-nologin",
    "offroad-gpx-detail-paved", "offroad-gpx-detail-offroad", "offroad-gpx-detail-legacy",
    "offroad-gpx-publish",
    "offroad-gpx-rows",
)

/** Renders the offroad screen named [name] against fixed fixture payloads. */
@Composable
fun OffroadHarness(name: String) {
    // Remembered, so the same lambda instance is kept across recompositions; it is shared by the
    // store and the rows in the offroad-gpx-rows branch.
    val noop: () -> Unit = remember { {} }
    // Not remembered, so this list is rebuilt on every composition. Only the two import-preview
    // branches read it; offroad-import-noele copies each route with elevationAvailable = false.
    val demoRoutes = listOf(
        com.galnevia.core.data.mapping.DemoRoutes.demoPaved(),
        com.galnevia.core.data.mapping.DemoRoutes.demoCrossing(),
    )
    // The stub's lambda gets the request path, but only offroad-entries-404 reads it. Delay
    // branches suspend for 60_000 ms, so the screen stays in its loading or checking state while
    // it is captured. Each offroad-gpx-* branch other than the detail and rows shots emits
    // GpxPreview and then PublishHarness into the same parent, so both appear in one shot.
    when (name) {
        // Import screens: a pre-resolved preview phase (no GPX picker / no storage).
        "offroad-import-preview" -> GpxImportPreview(demoRoutes, OffroadImport.previewFor(demoRoutes, listOf("小号", "大号")))
        "offroad-import-noele" -> GpxImportPreview(demoRoutes, OffroadImport.previewFor(demoRoutes.map { it.copy(elevationAvailable = false) }, listOf("小号")))
        "offroad-import-notgpx" -> GpxImportScreen(null, {}, {}, quickPreview = GpxImportPhase.Failed(OffroadFailure.NotGpx))
        "offroad-import-toolarge" -> GpxImportScreen(null, {}, {}, quickPreview = GpxImportPhase.Failed(OffroadFailure.TooLarge))
        "offroad-import-outofservice" -> GpxImportScreen(null, {}, {}, quickPreview = GpxImportPhase.Failed(OffroadFailure.OutOfService))
        "offroad-import-disjoint" -> GpxImportScreen(null, {}, {}, quickPreview = GpxImportPhase.Failed(OffroadFailure.Disjoint))
        "offroad-import-idle" -> GpxImportScreen(null, {}, {}, quickPreview = GpxImportPhase.Idle)
        "offroad-import-loading" -> GpxImportScreen(null, {}, {}, quickPreview = GpxImportPhase.Loading)
        "offroad-saved" -> GpxImportScreen(null, {}, {}, quickPreview = GpxImportPhase.Saved(listOf("大号"), emptyList()))
        "offroad-published" -> GpxImportScreen(null, {}, {}, quickPreview = GpxImportPhase.Saved(emptyList(), listOf("大号（已历史化）")))
        "offroad-rows" -> OffroadImportRowsPreview()
        // Publish form: blank, filled, each rejection and the success response.
        "offroad-publish-form" -> PublishHarness(null, OffroadApi { _ -> OffroadResponse(201, null, "fixture") })
        "offroad-publish-filled" -> PublishHarness(true, OffroadApi { _ -> OffroadResponse(201, null, "fixture") })
        "offroad-publish-400" -> PublishHarness(true, OffroadApi { _ -> OffroadResponse(400, """{"error":"track_too_close"}""", null) })
        "offroad-publish-429" -> PublishHarness(true, OffroadApi { _ -> OffroadResponse(429, """{"error":"rate_limited"}""", null) })
        "offroad-publish-network" -> PublishHarness(true, OffroadApi { _ -> throw fail(OffroadFailure.Network) })
        "offroad-publish-201" -> PublishHarness(
            false,
            OffroadApi { _ ->
                OffroadResponse(201, """{"offroader":{"remained_years":10,"pending_removal":false,"removal_date":null}}""", null)
            },
        )
        "offroad-entries-ready" -> Local(OffroadApi { OffroadResponse(200, OffroadFixture.spotListJson(), null) })
        // Nearby lookups succeed, the route lookup is unknown to the server.
        "offroad-entries-404" -> Route(
            OffroadApi { path ->
                if (path.contains("nearby")) OffroadResponse(200, OffroadFixture.spotListJson(), null)
                else OffroadResponse(404, """{"error":"route_not_found"}""", null)
            },
        )
        "offroad-entries-loading" -> Local(OffroadApi { kotlinx.coroutines.delay(60_000); OffroadResponse(200, null, null) })
        "offroad-entries-noloc" -> Local(OffroadApi { OffroadResponse(200, """{"data":[]}""", null) })
        "offroad-entries-none" -> Local(OffroadApi { OffroadResponse(200, OffroadFixture.emptySpotListJson(), null) })
        "offroad-entries-503" -> Local(OffroadApi { OffroadResponse(503, """{"error":"region_not_supported"}""", null) })
        "offroad-entries-429" -> Local(OffroadApi { OffroadResponse(429, """{"error":"rate_limited"}""", null) })
        "offroad-entries-network" -> Local(OffroadApi { throw fail(OffroadFailure.Network) })
        "offroad-entries-pending" -> Local(OffroadApi { OffroadResponse(200, OffroadFixture.spotListJson(), null) })
        "offroad-entries-needlogin" -> Local(OffroadApi { error("no fetch before login") })
        "offroad-entries-nav" -> Local(OffroadApi { OffroadResponse(200, OffroadFixture.spotListJson(), null) })
        "offroad-entries-route" -> Route(OffroadApi { OffroadResponse(200, OffroadFixture.spotListJson(), null) })
        // GPX check card before upload: checking / paved / paved with apart boundary / failed / not logged in.
        "offroad-gpx-checking" -> { GpxPreview(OffroadApi { kotlinx.coroutines.delay(60_000); OffroadResponse(200, null, null) }); PublishHarness(true, OffroadApi { _ -> OffroadResponse(201, null, "fixture") }) }
        "offroad-gpx-paved" -> { GpxPreview(OffroadApi { OffroadResponse(200, OffroadFixture.classifyPavedJson(), null) }); PublishHarness(true, OffroadApi { _ -> OffroadResponse(201, null, "fixture") }) }
        "offroad-gpx-paved12" -> { GpxPreview(OffroadApi { OffroadResponse(200, OffroadFixture.classifyPavedJson(boundaryApart = true), null) }); PublishHarness(true, OffroadApi { _ -> OffroadResponse(201, null, "fixture") }) }
        "offroad-gpx-failed" -> { GpxPreview(OffroadApi { throw fail(OffroadFailure.Network) }); PublishHarness(true, OffroadApi { _ -> OffroadResponse(201, null, "fixture") }) }
        "offroad-gpx-nologin" -> { GpxPreview(OffroadApi { error("no fetch before login") }); PublishHarness(true, OffroadApi { _ -> OffroadResponse(201, null, "fixture") }) }
        "offroad-gpx-offroad" -> { GpxPreview(OffroadApi { OffroadResponse(200, OffroadFixture.classifyOffroadJson(), null) }); PublishHarness(true, OffroadApi { _ -> OffroadResponse(201, null, "fixture") }) }
        // Stored imports staged by OffroadFixture.stageOnce: checked paved, checked offroad, and one
        // saved without a check.
        "offroad-gpx-detail-paved" -> OffroadImportDetailScreen(OffroadFixture.GPX_PAVED_ID, onBack = {}, onNeedLogin = {})
        "offroad-gpx-detail-offroad" -> OffroadImportDetailScreen(OffroadFixture.GPX_OFFROAD_ID, onBack = {}, onNeedLogin = {})
        "offroad-gpx-detail-legacy" -> OffroadImportDetailScreen(OffroadFixture.SAVED_ID, onBack = {}, onNeedLogin = {})
        "offroad-gpx-rows" -> {
            // Remembered, so a single store survives recomposition and is shared by the listed
            // rows and both OffroadGpxRow calls below.
            val store = remember { OffroadImportStore(noop, listOf("小号")) }
            // The Column pads the content by 16.dp and stacks the card above the two GPX rows.
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                WtCard {
                    SectionLabel(Icons.Filled.Route, "我的路线")
                    Spacer(Modifier.size(6.dp))
                    // Each summary in store.items gets one OffroadImportRow, and both of its
                    // callbacks are the shared noop.
                    store.items.forEach { summary ->
                        OffroadImportRow(summary, noop, noop)
                    }
                }
                // Both rows use the same draft id, name and classify response, with boundaryApart
                // = true.
                OffroadGpxRow(
                    draft = OffroadFixture.gpxDraft(id = "fixture-row-gpx", name = "临安 · 东苕溪环线", spots = 2, trackStartsOffroadSpot = true),
                    api = OffroadApi { OffroadResponse(200, OffroadFixture.classifyPavedJson(boundaryApart = true), null) },
                    store = store,
                    onOpenGpx = noop,
                )
                // This row differs from the one above only by delaySeconds = 1.
                OffroadGpxRow(
                    draft = OffroadFixture.gpxDraft(id = "fixture-row-gpx", name = "临安 · 东苕溪环线", spots = 2, trackStartsOffroadSpot = true),
                    api = OffroadApi { OffroadResponse(200, OffroadFixture.classifyPavedJson(boundaryApart = true), null) },
                    store = store,
                    onOpenGpx = noop,
                    delaySeconds = 1,
                )
            }
        }
        "offroad-gpx-publish" -> {
            // Tapping publish on the saved row opens the publish form; back returns to the row.
            var drilled by remember { mutableStateOf(false) }
            // The label stays above the content in both the row and the drilled-in form.
            SectionLabel(Icons.Filled.Route, "我的路线")
            // onPublish on the row sets drilled to true, and onBack on the form sets it back to
            // false. This gives a two-step flow without any navigation host.
            if (drilled) {
                // Every api call here throws IllegalStateException, so any fetch the page makes
                // ends in failure.
                OffroadPublishPage(
                    draft = OffroadFixture.draft("fixture-publish"),
                    onPublished = {},
                    onBack = { drilled = false },
                    onDone = {},
                    api = OffroadApi { error("harness shot: network disabled") },
                    authFlow = true,
                )
            } else {
                // All remote fields and publishedTotal are null, so the row has no remote image or
                // published count to show.
                SavedTrackRow(
                    name = "临安 · 东苕溪环线",
                    mode = TrackMode.Cycling,
                    remoteDrawable = null,
                    remoteUrl = null,
                    publishedTotal = null,
                    onOpen = {},
                    onPublish = { drilled = true },
                    drillable = true,
                )
            }
        }
        else -> {}
    }
}

/**
 * Renders the import screen already in the Ready phase with a fixed seed-2 draft. The api only
 * drives the classification card; the callers here keep the default drillable = true.
 */
@Composable
private fun GpxPreview(api: OffroadApi, drillable: Boolean = true) {
    // Remembered, so the seed-2 draft keeps the same identity across recompositions while the api
    // result arrives.
    val draft = remember { OffroadFixture.gpxDraft(id = "fixture-gpx-preview", title = "临安 · 青山湖环线", seed = 2) }
    // The first three arguments match the other GpxImportScreen calls in this file. Only this call
    // passes an api, which the classification card uses.
    GpxImportScreen(
        null, {}, {}, api,
        quickPreview = GpxImportPhase.Ready,
        previewDraft = draft,
        previewDrillable = drillable,
    )
}

/**
 * Builds the exception but does not throw it; callers write throw fail(...).
 */
private fun fail(f: OffroadFailure) = cn.galnevia.app.ui.offroad.OffroadException(f)

/**
 * Every Local shot uses the same fixed source id.
 */
@Composable
private fun Local(api: OffroadApi) = OffroadEntriesScreen(
    source = OffroadEntriesSource.Local("fixture-offroad-entries"), onBack = {}, onChoose = {}, api = api,
)

/**
 * Every Route shot uses route id r_fixture. In offroad-entries-404, paths containing nearby return
 * the spot list and every other path returns 404.
 */
@Composable
private fun Route(api: OffroadApi) = OffroadEntriesScreen(
    source = OffroadEntriesSource.Route("r_fixture"), onBack = {}, onChoose = {}, api = api,
)

/**
 * authFlow is passed through unchanged. Callers use null for the blank form, true for the filled
 * form and each rejection, and false for the 201 success shot.
 */
@Composable
private fun PublishHarness(authFlow: Boolean?, api: OffroadApi) {
    // Remembered, so the form keeps the same draft while the stubbed response changes its state.
    val draft = remember { OffroadFixture.draft("fixture-publish") }
    OffroadPublishPage(draft = draft, onPublished = {}, onBack = {}, onDone = {}, api = api, authFlow = authFlow)
}
