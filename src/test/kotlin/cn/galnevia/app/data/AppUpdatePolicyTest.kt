/*
 * Tests the app-update downloader. The pure resume and write-mode rules decide how a partial file
 * continues. A recent automatic check must not be redone. Dismissing a running download must
 * return AppUpdater to Idle. The last two tests use AppUpdater's shared phase under Robolectric,
 * with a local HttpServer sending bytes slowly enough to dismiss mid-transfer.
 */
package cn.galnevia.app.data

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdatePolicyTest {

    @Test
    fun resumedDownloadAppendsOnlyAtTheRequestedOffset() {
        // Take a 500-byte update. A 100-byte partial file resumes from byte 100, and a 600-byte
        // partial is larger than the update, so it is Oversize. A 206 whose range starts at the
        // requested 100 appends, one starting at 0 fails, and a 416 restarts.
        assertEquals(AppUpdatePolicy.Resume.From(100), AppUpdatePolicy.resumePlan(100, 500))
        assertEquals(AppUpdatePolicy.Resume.Oversize, AppUpdatePolicy.resumePlan(600, 500))
        assertEquals(AppUpdatePolicy.Write.APPEND, AppUpdatePolicy.writeMode(206, 100, "bytes 100-499/500"))
        assertEquals(AppUpdatePolicy.Write.FAIL, AppUpdatePolicy.writeMode(206, 100, "bytes 0-499/500"))
        assertEquals(AppUpdatePolicy.Write.RESTART, AppUpdatePolicy.writeMode(416, 100, null))
    }

    @Test
    fun aRecentAutoCheckIsNotRedoneOnTheNextConfig() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val prefs = activity.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        val recent = System.currentTimeMillis() - 60_000
        // The stamp is one minute old, so onConfigReady must leave it unchanged.
        prefs.edit().putLong("wt_update_last_check", recent).apply()
        AppUpdater.onConfigReady(activity)
        assertEquals(recent, prefs.getLong("wt_update_last_check", 0L))
    }

    @Test
    fun aDismissedDownloadStopsAndStaysClosed() {
        val chunk = ByteArray(64 * 1024)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            runCatching {
                // Twenty 64 KiB chunks sent 100 ms apart keep the transfer running about two
                // seconds. runCatching keeps a write failure inside the handler.
                ex.sendResponseHeaders(200, chunk.size * 20L)
                ex.responseBody.use { out -> repeat(20) { out.write(chunk); out.flush(); Thread.sleep(100) } }
            }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/galnevia-200.apk"
        AppUpdater.openManual(AndroidLatest(200, "0.5.0", chunk.size * 20L, "0".repeat(64), url, emptyList()))
        AppUpdater.download(ApplicationProvider.getApplicationContext())
        // This waits at most about 3 s, in 10 ms steps, until Downloading reports its first bytes.
        repeat(300) { if (((AppUpdater.phase as? AppUpdater.Phase.Downloading)?.done ?: 0L) == 0L) Thread.sleep(10) }
        AppUpdater.dismiss()
        Thread.sleep(500)
        server.stop(0)
        assertEquals(AppUpdater.Phase.Idle, AppUpdater.phase)
    }
}
