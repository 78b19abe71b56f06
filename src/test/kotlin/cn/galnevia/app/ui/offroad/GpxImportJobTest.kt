package cn.galnevia.app.ui.offroad

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.baidu.mapapi.SDKInitializer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** 导入 GPX:读文件、过门、转 bd09 存进本机副本;国外的轨迹与非 GPX 文件各给原因。 */
@RunWith(AndroidJUnit4::class)
class GpxImportJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun file(name: String, body: String): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeText(body) })

    private fun gpx(points: List<Pair<Double, Double>>) = buildString {
        append("""<?xml version="1.0"?><gpx version="1.1" creator="t"><trk><name>青山湖</name><trkseg>""")
        points.forEach { (lat, lon) -> append("""<trkpt lat="$lat" lon="$lon"><ele>30</ele></trkpt>""") }
        append("</trkseg></trk></gpx>")
    }

    @Test
    fun gpxFileBecomesAStoredImportInBd09() {
        SDKInitializer.initialize(app)
        val pts = (0 until 60).map { 30.2600 + it * 0.0005 to 119.7200 + it * 0.0003 }
        val r = runBlocking { GpxImporter.load(app, file("ring.gpx", gpx(pts))) }
        val oi = (r as ImportResult.Ok).value
        assertEquals("青山湖", oi.title)
        assertEquals("ring.gpx", oi.fileName)
        assertTrue(oi.distanceM in 3000..4000)
        // Stored in Baidu's coordinates, a few hundred metres off the file's WGS-84.
        val first = oi.points.first()
        assertEquals(30.2600, first.first, 0.01)
        assertEquals(119.7200, first.second, 0.02)
        assertTrue(first.first != 30.2600)

        val store = OffroadImportStore.of(app)
        assertTrue(store.save(oi))
        assertEquals(oi.polyline, store.load(oi.id)?.polyline)
        store.delete(oi.id)
        assertEquals(null, store.load(oi.id))
    }

    @Test
    fun abroadTrackAndNonGpxFileAreRefusedWithTheirReason() {
        SDKInitializer.initialize(app)
        val abroad = (0 until 50).map { 35.0 + it * 0.001 to 139.0 }
        val r1 = runBlocking { GpxImporter.load(app, file("tokyo.gpx", gpx(abroad))) }
        assertEquals(GpxImportError.OUT_OF_SERVICE, (r1 as ImportResult.Fail).error)
        val r2 = runBlocking { GpxImporter.load(app, file("notes.gpx", "just text")) }
        assertEquals(GpxImportError.NOT_GPX, (r2 as ImportResult.Fail).error)
    }
}
