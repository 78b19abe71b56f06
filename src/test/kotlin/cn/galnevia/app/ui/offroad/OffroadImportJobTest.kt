/*
 * Runs the off-road GPX import jobs through the app's own entry path: a GPX file written to the
 * cache is opened in GpxLinkActivity with ACTION_VIEW, and that activity must start MainActivity.
 * The started intent is then run up to the checked import page. From there each test saves,
 * publishes or deletes, waiting on screen texts with settleUntil and checking the outcome in
 * OffroadImportStore or in the stub server's Db. Items saved by a test are told apart by the ids
 * snapshotted in earlier, which must be read before the import.
 */
package cn.galnevia.app.ui.offroad

import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.galnevia.app.AppStartTest
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.link.GpxLinkActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.Db
import java.io.File

/**
 * 用野径打开另一个 app 给的 .gpx(E1):读出轨迹、经后端替身测路面、保存到本机,越野轨迹保存后
 * 接着去找可导航的入口(E2);把导入的越野路线提交审核(E3);删掉一条导入(E4)。
 */
@RunWith(AndroidJUnit4::class)
class OffroadImportJobTest : AppStartTest() {
    /** A walk-paced GPX over the Tagong grassland opened with the app from another app, up to the checked import page. */
    private fun importFromAnotherApp(phone: String): MainActivity {
        LaunchHost.login(phone)
        // 30 points a minute apart.
        val pts = (0 until 30).joinToString("") {
            "<trkpt lat=\"${30.05 + it * 0.001}\" lon=\"${101.70 + it * 0.001}\"><ele>3600</ele><time>2026-05-01T08:%02d:00Z</time></trkpt>".format(it)
        }
        // Each point steps 0.001 in latitude and longitude and one minute in time, with %02d
        // filling minutes 0 to 29.
        val gpx = File(app.cacheDir, "tagong.gpx").apply {
            writeText("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>塔公草原</name><trkseg>$pts</trkseg></trk></gpx>")
        }
        // The test does not let this activity run on. It reads the next started intent instead.
        Robolectric.buildActivity(GpxLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx))).setup().also(LaunchHost::closeAfter)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        // MainActivity is built from that same intent, so the file Uri reaches the import page.
        // Both controllers are handed to LaunchHost.closeAfter.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().also(LaunchHost::closeAfter).get()
        // The track name is matched in the joined texts, so it can sit inside a longer line.
        settleUntil("import page, checked") { "保存" in LaunchHost.texts() && "塔公草原" in LaunchHost.texts().joinToString() }
        return activity
    }

    /** The imports kept before this test's own (the store is an object that outlives a test). */
    private val earlier by lazy { OffroadImportStore.of(app).items.map { it.id }.toSet() }

    /**
     * Returns the first stored item whose id is not in the snapshot, or null while this test has
     * saved nothing.
     */
    private fun saved() = OffroadImportStore.of(app).items.firstOrNull { it.id !in earlier }

    @Test
    fun aGpxFromAnotherAppIsCheckedSavedAndItsEntriesSought() {
        // This touches the lazy snapshot before importing. If it were first read after saving, it
        // would already hold the new id, and saved() would stay null.
        earlier
        importFromAnotherApp("13800000079")
        assertTrue(LaunchHost.tap("保存"))
        settleUntil("saved") { saved() != null }
        // Off-road by its pace, so saving goes on to the navigable entries.
        settleUntil("entries") { "导航到这里" in LaunchHost.texts().joinToString() }
    }

    @Test
    fun anImportedOffroadRouteIsPublishedForReview() {
        importFromAnotherApp("13800000080")
        assertTrue(LaunchHost.tap("发布"))
        settleUntil("publish page") { "提交审核" in LaunchHost.texts() }
        // The 中等 tap is what the check below expects to find stored as medium.
        assertTrue(LaunchHost.tap("中等"))
        assertTrue(LaunchHost.tap("这是我本人骑过的轨迹"))
        LaunchHost.settle(100)
        assertTrue(LaunchHost.tap("提交审核"))
        settleUntil("submitted") { "已提交审核" in LaunchHost.texts() }
        // Here single fails unless the publish left exactly one route with this title in Db.
        val route = synchronized(Db) { Db.routes.values.single { it.title == "塔公草原" } }
        assertEquals("offroad", route.surface)
        assertEquals("pending", route.auditStatus)
        assertEquals("medium", route.difficulty)
    }

    @Test
    fun aSavedImportIsDeletedAfterItsPrompt() {
        earlier
        val activity = importFromAnotherApp("13800000081")
        assertTrue(LaunchHost.tap("保存"))
        settleUntil("saved") { saved() != null }
        settleUntil("entries") { "导航到这里" in LaunchHost.texts().joinToString() }
        // Back from the entries to the import page, whose header offers the delete.
        activity.onBackPressedDispatcher.onBackPressed()
        // LaunchHost.tapDescribed is retried until the header's 删除 description can be tapped.
        settleUntil("delete offered") { LaunchHost.tapDescribed("删除") }
        settleUntil("prompt") { "删除这条野行程？" in LaunchHost.texts() }
        // The prompt alone deletes nothing; the item stays stored until 删除 is confirmed.
        assertTrue(saved() != null)
        assertTrue(LaunchHost.tap("删除"))
        settleUntil("deleted") { saved() == null }
    }
}
