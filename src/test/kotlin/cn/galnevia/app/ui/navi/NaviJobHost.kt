package cn.galnevia.app.ui.navi

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.NaviController
import cn.galnevia.app.navi.SegmentPlan
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StubServer

/**
 * The app started for the navigation job tests: the device online with GPS on and allowed, the
 * privacy policy agreed, and the pages a test opens kept in its list.
 */
internal object NaviJobHost {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The stand-in serving the app, frames coming with the clock, the device online with GPS on and allowed, the policy agreed. */
    fun online() {
        StubServer.startForApp()
        // The home screen runs infinite transitions: frames come with the clock, not all at once.
        ShadowChoreographer.setPaused(true)
        // The device is online (Robolectric's network has no capabilities of its own).
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        MainActivity.recordAgreement(app.getSharedPreferences("galnevia", Context.MODE_PRIVATE), System.currentTimeMillis())
    }

    /** Closes the [pages] still open, newest first, and ends a navigation they left running. */
    fun close(pages: MutableList<ActivityController<*>>) {
        pages.reversed().forEach { if (!(it.get() as Activity).isDestroyed) it.pause().stop().destroy() }
        pages.clear()
        LaunchHost.settle(200)
        if (NaviCompanion.navigating) NaviCompanion.stop()
    }

    /** The app as launched (privacy agreed): MainActivity with its start-up run, kept in [pages]. */
    fun launch(pages: MutableList<ActivityController<*>>): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { pages += it }.get().also { LaunchHost.settle(1500) }

    /** The navigation page [host] asked for, opened and kept in [pages]; null if it asked for none. */
    fun open(host: MainActivity, pages: MutableList<ActivityController<*>>): NaviActivity? =
        generateSequence { shadowOf(host).nextStartedActivity }
            .firstOrNull { it.component?.className == NaviActivity::class.java.name }
            ?.let { Robolectric.buildActivity(NaviActivity::class.java, it).setup().also { c -> pages += c }.get() }
            ?.also { LaunchHost.settle(500) }

    /** The app launched, NaviController started on it with [plan] (made once the app runs), and the navigation page it asks for. */
    fun navigate(pages: MutableList<ActivityController<*>>, plan: () -> SegmentPlan): NaviActivity {
        val host = launch(pages)
        var failed: String? = null
        NaviController(plan()).apply { onFailed = { failed = it } }.start(host)
        LaunchHost.settle(1500)
        return open(host, pages) ?: error("no navigation page: $failed")
    }
}
