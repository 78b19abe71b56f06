package cn.galnevia.app.ui.map

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.util.Log
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.NetworkState
import cn.galnevia.app.navi.NaviCompanion
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.CoordinateConverter
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.Db
import stubs.server.Route
import stubs.server.RouteStore
import stubs.server.StubServer

/**
 * The area's job tests' host: the app (or one of its screens) against the server stand-in, a
 * platform fix, a signed-in rider, routes on the server, and taps / long presses / typing on the
 * screen by the text or the description a rider sees.
 */
internal object AreaJobHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Server up, location allowed; frames only run as the clock moves (the map has endless animations). */
    fun up() {
        StubServer.startForApp()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ShadowChoreographer.setPaused(true)
        online()
    }

    /**
     * The device online (Robolectric's network has no INTERNET capability), and NetworkState read
     * afresh as a new process would: it reads once per process, and this JVM outlives the test's app.
     */
    private fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        NetworkState::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(NetworkState, false)
        NetworkState.init(app)
    }

    private val launched = ArrayList<ActivityController<*>>()

    /** Ends the activities this test started, so their screens stop drawing into the next test, and a navigation they started. */
    fun down() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        if (NaviCompanion.navigating) NaviCompanion.stop()
    }

    /** Starts the app as the launcher does, the privacy policy already agreed. */
    fun launchApp(): MainActivity {
        MainActivity.recordAgreement(app.getSharedPreferences("galnevia", Context.MODE_PRIVATE), System.currentTimeMillis())
        return Robolectric.buildActivity(MainActivity::class.java).also { launched += it }.setup().get().also { LaunchHost.settle(100); noIme(); LaunchHost.settle(1_500) }
    }

    /** [a] in front again, as when a page it started closes: paused and resumed as the system does. */
    fun resume(a: Activity) {
        launched.single { it.get() === a }.pause().resume()
        LaunchHost.settle(1_000)
    }

    /** Shows one screen of the app in an activity. */
    fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).also { launched += it }.setup().get()
            .also { it.setContent { content() }; LaunchHost.settle(100); noIme(); LaunchHost.settle(1_000) }

    /** Robolectric hands the window no insets, which Compose reads as a keyboard on screen; say there is none. */
    /**
     * Runs a layout pass on every window now. A window whose pass was asked for while Robolectric
     * reset the choreographer between tests never gets one again (its request stays marked as
     * posted), so content laid out on measure (lazy lists, sub-compositions) would never show.
     */
    fun layout() {
        for ((v, _) in LaunchHost.windows()) {
            val root = View::class.java.getMethod("getViewRootImpl").invoke(v) ?: continue
            root.javaClass.getDeclaredMethod("scheduleTraversals").apply { isAccessible = true }.invoke(root)
            root.javaClass.getDeclaredMethod("doTraversal").apply { isAccessible = true }.invoke(root)
        }
        // Robolectric's windows have no valid surface, so the draw pass in which Compose measures
        // and places what changed (dispatchDraw) never runs; run its measure and layout instead.
        LaunchHost.roots().forEach { it.measureAndLayoutForTest() }
        LaunchHost.settle(50)
    }

    private fun noIme() {
        val insets = WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), false).build()
        for (root in LaunchHost.roots()) ViewCompat.dispatchApplyWindowInsets(root as View, insets)
    }

    /** The texts on screen and the app's recent warnings, for a failing check's message. */
    fun dump(): String = LaunchHost.texts().toString() + "\nlog: " +
        ShadowLog.getLogs().filter { it.type >= Log.WARN }.takeLast(12).joinToString("\n") { "${it.tag}: ${it.msg} ${it.throwable ?: ""}" }

    /**
     * A platform fix whose BD-09 reading (as the location stand-in converts it) is about [lat], [lon]. It
     * carries its elapsed time as a real fix does: the location manager passes a listener no fix
     * sooner than the interval asked after the last (by that time).
     */
    fun fixAt(lat: Double, lon: Double) {
        var g = LatLng(lat, lon)
        repeat(4) {
            val c = CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(g).convert()
            g = LatLng(g.latitude - (c.latitude - lat), g.longitude - (c.longitude - lon))
        }
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = g.latitude; longitude = g.longitude; accuracy = 5f; speed = 10f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
        LaunchHost.settle(1_500)
    }

    /** Signs [phone] in with the SMS calls the login page makes and stores the session as it does; the user id. */
    fun login(phone: String, nickname: String = "阿杰"): String = LaunchHost.login(phone, nickname)

    /** A route published on the server, starting at [lat], [lon] and heading north-east. */
    fun route(title: String, lat: Double, lon: Double, authorId: String? = null, block: Route.() -> Unit = {}): Route = synchronized(Db) {
        RouteStore.add(Db.user(authorId), "老王", title).apply {
            points = (0..20).map { lat + it * 0.003 to lon + it * 0.002 * (if (it % 2 == 0) 1.0 else 1.5) }
            distanceM = 12_000; durationS = 2_400
            block()
        }
    }

    /** Makes the route outrank every other on the server, so 发现 (most replicated first) lists it first. */
    fun Route.hottest() { replicateCount = Db.routes.values.maxOf { it.replicateCount } + 1 }

    // ── the screen ──

    /** The nodes a rider reaches: what a page clears (the map under another tab) is left out. */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> =
        listOf(n) + if (n.config.isClearingSemantics) emptyList() else n.children.flatMap(::nodes)

    private fun says(n: SemanticsNode, text: String): Boolean =
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true ||
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.contains(text) } == true ||
            n.config.getOrNull(SemanticsProperties.EditableText)?.text?.contains(text) == true

    private fun isExactly(n: SemanticsNode, text: String): Boolean =
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it == text } == true

    /** The topmost node showing or described by exactly [text], else by a text holding it. */
    private fun find(text: String): SemanticsNode? {
        val all = LaunchHost.roots().map { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
        for (ns in all) ns.lastOrNull { isExactly(it, text) }?.let { return it }
        for (ns in all) ns.lastOrNull { says(it, text) }?.let { return it }
        return null
    }

    /** Clicks (or long-presses) the node showing or described by [text], or its nearest clickable parent. */
    fun tap(text: String, long: Boolean = false, settleMs: Long = 1_000) {
        layout()
        noIme()
        var n = find(text) ?: error("「$text」 not on screen: ${dump()}")
        val key = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        while (n.config.getOrNull(key) == null) n = n.parent ?: error("「$text」 is not clickable")
        n.config[key].action!!()
        LaunchHost.settle(settleMs)
    }

    /** Types [value] into the [index]th text field on the topmost window that has one. */
    fun type(value: String, index: Int = 0) {
        layout()
        for (root in LaunchHost.roots()) {
            val fields = nodes(root.semanticsOwner.unmergedRootSemanticsNode).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            if (fields.size > index) {
                fields[index].config[SemanticsActions.SetText].action!!(AnnotatedString(value))
                LaunchHost.settle(500)
                return
            }
        }
        error("no text field: ${dump()}")
    }

    fun shows(text: String): Boolean { layout(); return find(text) != null }

    /** Runs the clock until [text] shows, at most [ms]. */
    fun waitFor(text: String, ms: Long = 5_000): Boolean {
        var left = ms
        while (left > 0) { if (shows(text)) return true; layout(); LaunchHost.settle(200); left -= 200 }
        return shows(text)
    }

    /** The activity [from] asked to start, if any. */
    fun started(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    /** The navigation page [from] asks for, past the gate's car-navigation notice and the background-run guide. */
    fun navigationStarted(from: Activity): Intent? {
        repeat(12) {
            started(from)?.let { return it }
            if (shows("继续导航")) tap("继续导航", settleMs = 1_500)
            if (shows("以后再说")) tap("以后再说", settleMs = 1_500)
            LaunchHost.settle(1_000)
        }
        return started(from)
    }
}
