/*
 * Robolectric tests for off-road imports, from reading a picked GPX to the store that keeps saved
 * imports, the order of a track's entries and which check and button the import page offers. The
 * gpx helper writes a small GPX file into the app's cache dir and returns its file Uri. The line
 * helper supplies evenly spaced, timed points for it. The draft helper skips files altogether and
 * builds an import straight from points. The store test works on its own directory, which it wipes
 * first.
 */
package cn.galnevia.app.ui.offroad

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.baidu.mapapi.SDKInitializer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the off-road import jobs rest on: reading a GPX (E1), the local store (E1, E4), entry order (E2). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OffroadImportRulesTest {
    /**
     * The Robolectric application; its cacheDir holds the written GPX files and the store
     * directory.
     */
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /**
     * Each list becomes one trkseg. Every point gets an elevation of 3000 and gets a time element
     * only when its third value is non-null. The track name is written with spaces around it, and
     * the load test expects to read it back trimmed.
     */
    private fun gpx(name: String, vararg segs: List<Triple<Double, Double, String?>>): Uri {
        val body = segs.joinToString("") { seg ->
            "<trkseg>" + seg.joinToString("") { (lat, lon, t) ->
                "<trkpt lat=\"$lat\" lon=\"$lon\"><ele>3000</ele>${t?.let { "<time>$it</time>" } ?: ""}</trkpt>"
            } + "</trkseg>"
        }
        // The same name overwrites the earlier file.
        val f = File(ctx.cacheDir, name)
        f.writeText("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name> 塔公草原 </name>$body</trk></gpx>")
        return Uri.fromFile(f)
    }

    /**
     * n points, each 0.001° further north and east and one minute later. With the default of 30, a
     * line from 30.05, 101.70 ends at 30.079, 101.729 with times 08:00 to 08:29.
     */
    private fun line(lat0: Double, lon0: Double, n: Int = 30) =
        (0 until n).map { Triple(lat0 + it * 0.001, lon0 + it * 0.001, "2026-05-01T08:%02d:00Z".format(it)) }

    private fun draft(id: String): OffroadImport {
        // The times are dropped here and the elevation is fixed at 3000.
        val pts = line(30.05, 101.70).map { (lat, lon, _) -> GpxPoint(lat, lon, 3000.0, null) }
        // The coordinate lambda hands lat and lon back unchanged. The cast throws if build refuses
        // the track.
        return (GpxImporter.build(PreparedTrack("t", pts, null), "t.gpx", id) { lat, lon -> lat to lon } as ImportResult.Ok).value
    }

    @Test fun aPickedGpxIsReadIntoAnImportOrRefusedWithItsReason() = runBlocking {
        SDKInitializer.initialize(ctx)
        val ok = GpxImporter.load(ctx, gpx("ok.gpx", line(30.05, 101.70))) as ImportResult.Ok
        assertEquals("塔公草原", ok.value.title)
        assertEquals("ok.gpx", ok.value.fileName)
        // Thirty points one minute apart span 29 minutes, which is 1740 s.
        assertEquals(29 * 60, ok.value.durationS)
        // Each step moves about 111 m north and 96 m east at 30°N, about 147 m diagonally.
        // Twenty-nine steps give about 4.27 km.
        assertTrue(ok.value.distanceM in 3_500..4_500)
        assertEquals(30, ok.value.points.size)

        // Plain text with no XML is refused as NOT_GPX.
        val notGpx = File(ctx.cacheDir, "x.gpx").apply { writeText("hello") }
        assertEquals(ImportResult.Fail(GpxImportError.NOT_GPX), GpxImporter.load(ctx, Uri.fromFile(notGpx)))
        assertEquals(ImportResult.Fail(GpxImportError.OUT_OF_SERVICE), GpxImporter.load(ctx, gpx("alps.gpx", line(46.0, 8.0))))
        // The first segment ends at 30.079, 101.729 and the second starts at 31.5, 103.0, about
        // 200 km away, so the track is refused as DISJOINT.
        assertEquals(ImportResult.Fail(GpxImportError.DISJOINT), GpxImporter.load(ctx, gpx("two.gpx", line(30.05, 101.70), line(31.5, 103.0))))
    }

    @Test fun theStoreKeepsOneCopyPerImportAndRebuildsItsIndex() {
        // Wiped so files from an earlier run cannot show up in items.
        val dir = File(ctx.cacheDir, "offroad-store").apply { deleteRecursively() }
        val store = OffroadImportStore(dir)
        val oi = draft("A-1")
        assertTrue(store.save(oi))
        // A second save under the same id replaces the first, so items still holds one entry and
        // load returns the new title.
        assertTrue(store.save(oi.copy(title = "改名")))
        assertEquals(listOf("A-1"), store.items.map { it.id })
        assertEquals("改名", store.load("A-1")?.title)
        // An unsaved draft is never written by an update.
        assertNull(store.update("B-2") { it })
        assertEquals(1, store.items.size)
        // A lost index is rebuilt from the import files.
        File(dir, "index.json").delete()
        // A fresh store over the same directory has to rebuild its index from the import files.
        assertEquals(listOf("改名"), OffroadImportStore(dir).items.map { it.title })
        store.delete("A-1")
        // After delete, a fresh store over the directory lists nothing.
        assertTrue(OffroadImportStore(dir).items.isEmpty())
    }

    @Test fun entriesAreNamedInTrackOrderAndSortedByDistanceWhenLocated() {
        val list = listOf(
            OffroadEntry(seq = 3, kind = "end", lat = 30.228, lon = 101.918, alongM = 36_200, snapM = 0),
            OffroadEntry(seq = 1, kind = "join", lat = 30.110, lon = 101.790, alongM = 11_400, snapM = 0),
            OffroadEntry(seq = 0, kind = "start", lat = 30.051, lon = 101.712, alongM = 0, snapM = 0, place = "塔公镇"),
        )
        val plain = OffroadEntryOrder.rows(list, null)
        // Names follow position along the track, not seq. The start shows its place, and join (seq
        // 1) and end (seq 3) become the second and third entries.
        assertEquals(listOf("塔公镇", "入口 2", "入口 3"), plain.map { it.name })
        val near = OffroadEntryOrder.rows(list, 30.229 to 101.919)
        // A location about 140 m from the end puts the end first and the start last.
        assertEquals(listOf("入口 3", "入口 2", "塔公镇"), near.map { it.name })
    }

    @Test fun theImportPageAsksSavesThenReplicatesPavedOrFindsEntries() {
        val draft = draft("C-3")
        // Unsaved and signed out asks for login, while saved but signed out waits for it.
        assertEquals(ImportCheckPolicy.AskLogin, ImportCheckPolicy.of(draft, saved = false, loggedIn = false))
        assertEquals(ImportCheckPolicy.WaitLogin, ImportCheckPolicy.of(draft, saved = true, loggedIn = false))
        val paved = draft.applyCheck(ImportCheckResult(surface = "paved", unpavedPct = 12), 1L)
        assertEquals(ImportCheckPolicy.None, ImportCheckPolicy.of(paved, saved = true, loggedIn = true))
        assertEquals(ImportPrimaryAction.Save, ImportPrimaryAction.of(false, paved))
        assertEquals(ImportPrimaryAction.Replicate, ImportPrimaryAction.of(true, paved))
        // The two check results differ in both surface and unpaved share. The saved paved draft
        // offers Replicate, and the off-road one offers FindEntries.
        assertEquals(ImportPrimaryAction.FindEntries, ImportPrimaryAction.of(true, draft.applyCheck(ImportCheckResult(surface = "offroad", unpavedPct = 78), 1L)))
    }
}
