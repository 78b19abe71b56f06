/*
 * Starts the app as the recorder's notification reopens it, with the wt_open_track_record extra,
 * and works the recorder screen by its visible texts. One test records a ride from simulated GPS
 * fixes, finishes it and saves it through the finish step. The other takes a photo mid-ride
 * through a registered camera activity and checks that the photo is counted against the trip.
 * Robolectric neither starts services nor runs a camera, so the test starts the recording service
 * from the intent the app asked for and writes the camera's picture itself. The @After hook clears
 * the recorder, which is shared across tests.
 */
package cn.galnevia.app.ui.tracks

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.provider.MediaStore
import android.location.LocationManager
import android.os.SystemClock
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.galnevia.app.AppStartTest
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.TrackStore
import cn.galnevia.app.data.TripPhotoStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** 从 app 启动(通知回跳)到录制页上一趟:点「开始记录」,骑一段,点「结束并保存」,在保存步点「保存」,行程里多了这一条。 */
@RunWith(AndroidJUnit4::class)
class TrackRecordScreenTest : AppStartTest() {
    @After
    fun endRide() {
        // The recorder outlives the screen; a ride left open would greet the next test.
        TrackRecorder.stop(app)
        // After stop the recorder still holds the ride's points, so discard drops them as well, so
        // that no held ride is left for the next test.
        TrackRecorder.discard()
        // Their journal writes hold the store's lock until they land back on the main thread.
        LaunchHost.settle(500)
    }

    /**
     * The LocationManager whose shadow the simulated fixes are fed into.
     */
    private val lm = app.getSystemService(LocationManager::class.java)


    @Test
    fun rideStartedOnTheRecorderIsSavedFromItsFinishStep() {
        // Enables GPS before the app starts so that the provider is already on when recording
        // begins.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The app as the recorder's notification reopens it.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("wt_open_track_record", true)).setup().also(LaunchHost::closeAfter)
        settleUntil("recorder shown") { "开始记录" in LaunchHost.texts() }
        // Taken before the ride begins, so the saved track's createdAt must be at or after it.
        val startedAt = System.currentTimeMillis()

        assertTrue(LaunchHost.tap("开始记录"))
        settleUntil("recording") { TrackRecorder.isRecording }
        // Robolectric does not run the service the recorder asked for, so the test builds it from
        // that intent and starts it with flags 0 and start id 1.
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(TrackRecordService::class.java, intent).create().startCommand(0, 1)
        val t0 = System.currentTimeMillis()
        // Ten fixes one second apart, each 0.0002° of latitude (about 22 m) further north, about
        // 200 m over nine steps at 20 m/s.
        for (i in 0 until 10) {
            LaunchHost.settle(1000)
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 30.2500 + i * 0.0002; longitude = 120.1500; accuracy = 6f; speed = 20f
                time = t0 + i * 1000L; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        // Requires 8 of the 10 fixes rather than all 10, so the check still passes if a few fixes
        // are not kept.
        settleUntil("points recorded") { TrackRecorder.snapshot().size >= 8 }

        assertTrue(LaunchHost.tap("结束并保存"))
        // The finish step is recognised by its 保存这段骑行 text; tapping 保存 there saves, and 已保存
        // confirms it.
        settleUntil("finish step") { "保存这段骑行" in LaunchHost.texts() }
        assertTrue(LaunchHost.tap("保存"))
        settleUntil("saved") { "已保存" in LaunchHost.texts() }
        // Relies on the newest track being listed first.
        val saved = TrackStore.tracks.first()
        assertTrue(saved.createdAt >= startedAt)
        // The range brackets the roughly 200 m traced above.
        assertTrue(saved.distanceM in 150..250)
    }

    /** 录制中停着点「拍照」:相机(替身 app)拍回一张,这一趟多了一张照片,按钮变成「拍照 · 1/9」。 */
    @Test
    fun photoTakenWhileRecordingIsKeptWithTheRide() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A camera app is installed.
        val cam = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(cam)
        shadowOf(app.packageManager).addIntentFilterForActivity(cam, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("wt_open_track_record", true)).setup().also(LaunchHost::closeAfter).get()
        settleUntil("recorder shown") { "开始记录" in LaunchHost.texts() }
        assertTrue(LaunchHost.tap("开始记录"))
        settleUntil("shoot offered") { "拍照" in LaunchHost.texts() }

        assertTrue(LaunchHost.tap("拍照"))
        LaunchHost.settle(100)
        // The capture request the app launched for a result from this activity.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.action)
        // The camera writes its shot where it was asked to, then answers OK.
        val out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Writes a 640×480 JPEG at quality 90 into cacheDir/camera, under the last path segment of
        // the output Uri, standing for the file the camera would produce.
        File(app.cacheDir, "camera/${out.lastPathSegment}").outputStream().use {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result intent is empty because the picture is already in the file.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent())
        settleUntil("photo kept") { TripPhotoStore.count(TrackRecorder.tripId) == 1 }
        // The button then counts one photo out of 9.
        settleUntil("count shown") { "拍照 · 1/9" in LaunchHost.texts() }
    }
}
