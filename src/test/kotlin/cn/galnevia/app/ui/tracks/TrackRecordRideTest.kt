package cn.galnevia.app.ui.tracks

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.galnevia.app.data.TrackStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * 「随便溜溜」一趟:开始 → 前台 service 经定位替身(LocationManager → LocationClient)收点 → 结束 →
 * 继续记录 → 再结束 → 存成轨迹。点回来时已转成 bd09ll,按容差比较。
 */
@RunWith(AndroidJUnit4::class)
class TrackRecordRideTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val lm = app.getSystemService(LocationManager::class.java)
    private val main = shadowOf(Looper.getMainLooper())


    /** Runs the main looper (and lets IO work land) until [done], at most about 5 s. */
    private fun settleUntil(done: () -> Boolean) {
        repeat(1000) {
            if (done()) return
            main.idle()
            Thread.sleep(5)
        }
        assertTrue("timed out", done())
    }

    /** Runs [block] on the main dispatcher as the app does, settling the looper until it is done. */
    private fun <T> onMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.Main.immediate).launch { result = runCatching { block() } }
        settleUntil { result != null }
        return result!!.getOrThrow()
    }

    /** The service the recorder asked the system for, created and started as the system would. */
    private fun runAskedService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(TrackRecordService::class.java.name, intent.component?.className)
        Robolectric.buildService(TrackRecordService::class.java, intent).create().startCommand(0, 1)
    }

    /** [n] GPS fixes one second apart heading north from ([lat], [lon]) at 79 km/h. */
    private fun ride(lat: Double, lon: Double, n: Int, t0: Long) {
        for (i in 0 until n) {
            main.idleFor(Duration.ofSeconds(1))
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat + i * 0.0002
                longitude = lon
                altitude = 120.0 + i
                accuracy = 6f
                speed = 22f
                time = t0 + i * 1000L
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            main.idle()
        }
    }

    @Test
    fun rideRecordedPausedAndSavedUnderItsTripId() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        settleUntil { TrackStore.loaded }

        TrackRecorder.start(app)
        assertTrue(TrackRecorder.isRecording)
        val tripId = TrackRecorder.tripId
        runAskedService()
        val t0 = System.currentTimeMillis()
        ride(30.2500, 120.1500, 12, t0)

        val first = TrackRecorder.snapshot()
        assertTrue("points ${first.size}", first.size >= 10)
        // bd09ll sits a few hundred metres off WGS-84 near Hangzhou.
        assertEquals(30.2500, first.first().lat, 0.01)
        assertEquals(120.1500, first.first().lon, 0.02)
        // The fix's 22 m/s comes back as km/h from the location client and is shown as 79 km/h.
        assertEquals(79, TrackRecorder.liveSpeedKmh)
        assertTrue(TrackRecorder.distanceM in 200..300)

        // 结束:service 停下,点集留着等存或继续。
        TrackRecorder.stop(app)
        assertFalse(TrackRecorder.isRecording)
        assertEquals(TrackRecordService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(TrackRecorder.holdsRide)

        // 继续记录:同一趟接着录。
        TrackRecorder.restore(app, TrackRecorder.startMs, TrackRecorder.snapshot(), TrackRecorder.tripId)
        assertEquals(tripId, TrackRecorder.tripId)
        runAskedService()
        ride(30.2500 + 12 * 0.0002, 120.1500, 6, t0 + 12_000L)
        TrackRecorder.stop(app)
        val all = TrackRecorder.snapshot()
        assertTrue(all.size > first.size)

        val saved = onMain { TrackRecorder.saveAs("") }
        settleUntil { TrackStore.tracks.firstOrNull()?.id == saved.id }
        // The trip id names the track, so the ride's photos stay with it.
        assertEquals(tripId, saved.id)
        assertEquals(saved.id, TrackStore.tracks.first().id)
        val d = Instant.ofEpochMilli(saved.createdAt).atZone(ZoneId.systemDefault())
        assertEquals("${d.monthValue}月${d.dayOfMonth}日 随便溜溜", saved.title)
        assertEquals(all.size, onMain { TrackStore.load(saved.id) }.size)
        assertNull(onMain { TrackStore.readSession() })
        assertFalse(TrackRecorder.holdsRide)
    }
}
