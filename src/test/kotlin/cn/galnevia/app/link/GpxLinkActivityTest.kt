/*
 * Follows a .gpx opened from another app, under Robolectric. A VIEW intent for the file must
 * resolve to GpxLinkActivity alone. That activity copies the file into the inbox, sets an Import
 * target on OffroadLayer and starts MainActivity. The test then opens the app and waits for the
 * import page. LaunchHost.closeApps runs after each test.
 */
package cn.galnevia.app.link

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.ui.common.TestAccounts
import cn.galnevia.app.ui.nav.OffroadLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File

/** J4: 「用野径打开」 a .gpx from another app copies it into the inbox and opens the import over the app. */
@RunWith(RobolectricTestRunner::class)
class GpxLinkActivityTest {
    @After fun close() = LaunchHost.closeApps()

    @Test fun gpxFromAnotherAppOpensTheImport() {
        StubServer.startForApp()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val gpx = File(ctx.filesDir, "西溪.gpx").apply {
            writeText("""<?xml version="1.0"?><gpx version="1.1"><trk><trkseg><trkpt lat="30.27" lon="120.06"/><trkpt lat="30.29" lon="120.00"/></trkseg></trk></gpx>""")
        }
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml")
        // Resolving through the package manager checks the manifest filter: exactly one handler
        // matches this MIME type.
        val handlers = ctx.packageManager.queryIntentActivities(view, 0).map { it.activityInfo.name }
        assertEquals(listOf(GpxLinkActivity::class.java.name), handlers)

        val link = Robolectric.buildActivity(GpxLinkActivity::class.java, view).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(link).nextStartedActivity.component?.className)
        // The target must be an Import whose uri points at the copy. The copy sits in a subfolder
        // of cacheDir/offroad-inbox and matches the source text exactly.
        val target = OffroadLayer.target as OffroadLayer.Target.Import
        val copied = File(target.uri!!.path!!)
        assertEquals(File(ctx.cacheDir, "offroad-inbox"), copied.parentFile!!.parentFile)
        assertEquals(gpx.readText(), copied.readText())

        TestAccounts.openApp()
        // The file is read off the main thread: wait (at most 10 s) until its title shows.
        repeat(20) { if (!LaunchHost.texts().contains("西溪")) LaunchHost.settle(500) }
        val texts = LaunchHost.texts()
        // Both the import title and the file's name must be on screen.
        assertTrue(texts.toString(), texts.contains("导入 GPX") && texts.contains("西溪"))
    }
}
