/*
 * Checks that a browsable https route link resolves only to RouteLinkActivity. That activity sets
 * RouteDeepLink.target to the route and starts MainActivity. Opening the app then consumes the
 * target and shows the route's title. RouteStore.add on the stub server supplies the route whose
 * id the link carries.
 */
package cn.galnevia.app.link

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.ui.common.TestAccounts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.RouteStore
import stubs.server.StubServer

/** J3: a shared route link opens the app on that route's detail page. */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own: a MainActivity an earlier test left open would take the pending link first.
@Config(instrumentedPackages = ["com.tencent.mm.opensdk", "cn.galnevia.app.link"])
class RouteLinkActivityTest {
    @After fun close() = LaunchHost.closeApps()

    @Test fun sharedRouteLinkOpensTheRouteInTheApp() {
        StubServer.startForApp()
        val route = RouteStore.add(null, "阿杰", "西溪到余杭")
        // With BROWSABLE set on the intent, only a filter that also declares that category can
        // match.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://trailhub.example/r/${route.id}"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val pm = ApplicationProvider.getApplicationContext<android.content.Context>().packageManager
        val handlers = pm.queryIntentActivities(view, 0).map { it.activityInfo.name }
        assertEquals(listOf(RouteLinkActivity::class.java.name), handlers)

        val link = Robolectric.buildActivity(RouteLinkActivity::class.java, view).setup().get()
        val main = shadowOf(link).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // The pending target names the same id as the stored route.
        assertEquals(RouteDeepLink.Target.Route(route.id), RouteDeepLink.target)

        TestAccounts.openApp()
        // This settles at most 20 times, 500 ms each, until the title shows. The target is null
        // afterwards, so showing the route consumed it.
        repeat(20) { if (LaunchHost.texts().none { it.contains("西溪到余杭") }) LaunchHost.settle(500) }
        assertNull(RouteDeepLink.target)
        assertTrue(LaunchHost.texts().toString(), LaunchHost.texts().any { it.contains("西溪到余杭") })
    }
}
