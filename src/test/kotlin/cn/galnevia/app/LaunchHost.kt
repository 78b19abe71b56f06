package cn.galnevia.app

import android.Manifest
import android.animation.ValueAnimator
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SmsSendBody
import cn.galnevia.app.data.SmsVerifyBody
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.Db
import stubs.server.StubServer
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * The host's part of a launch under Robolectric: runs the main thread's clock so the screen
 * settles, draws the windows on screen into one PNG, reads the texts shown, and taps a text.
 */
object LaunchHost {
    private val opened = mutableListOf<ActivityController<*>>()

    /** Keeps [app] (an activity a test opened) to be closed by [closeApps]. */
    fun closeAfter(app: ActivityController<*>) {
        opened += app
    }

    /** Ends the apps kept with [closeAfter]: a live one would go on taking the shared state (a deep link) of the tests after. */
    fun closeApps() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    /** Signs [phone] in with the SMS calls the login page makes and stores the session as it does; the user id. */
    fun login(phone: String, nickname: String = "阿杰"): String = runBlocking {
        StubServer.startForApp()
        Api.service.smsSend(SmsSendBody(phone))
        val code = synchronized(Db) { Db.smsCodes.getValue(phone).first }
        val r = Api.service.smsVerify(SmsVerifyBody(phone, code, nickname))
        ProfileStore.setSession(r.token, r.user.nickname, r.user.id, "phone", phone, r.user.hasPhone, r.user.phoneMasked)
        r.user.id
    }

    /** Spinners and breathing dots animate for ever; with animations off the looper can run idle. */
    fun animationsOff() {
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, 0f)
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /**
     * Runs [ms] of the main looper's clock in frame steps, giving worker threads real time too
     * (as much as the clock runs when [realTime], so that delays timed by the wall clock end too).
     */
    fun settle(ms: Long, realTime: Boolean = false) {
        redispatchCompose()
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            val step = minOf(16L, left)
            looper.idleFor(Duration.ofMillis(step))
            // Network replies come back from OkHttp's threads; a little real time lets them land.
            Thread.sleep(if (realTime) step else 2)
            left -= step
        }
        looper.idle()
    }

    /**
     * Compose's main dispatcher lives as long as the sandbox, but Robolectric empties the main
     * looper and the choreographer between tests: a dispatch posted just then (a coroutine of the
     * last test's screen resuming from a worker thread) is dropped while the dispatcher still counts
     * it as posted, and no recomposition runs again. Posting its callback once more is harmless.
     */
    private fun redispatchCompose() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback")
            .apply { isAccessible = true }.get(main)
        main.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        Handler(Looper.getMainLooper()).post(callback as Runnable)
    }

    /**
     * The windows on screen, bottom first: the activity's decor view, then dialogs and popups.
     * Robolectric keeps WindowManagerGlobal across the tests of one JVM, so the windows of an
     * earlier test's activities (a new Application each test) stay listed; only this test's count.
     */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<Pair<View, WindowManager.LayoutParams>> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val global = wmg.getMethod("getInstance").invoke(null)
        fun <T> field(name: String) = wmg.getDeclaredField(name).apply { isAccessible = true }.get(global) as List<T>
        return field<View>("mViews").zip(field<WindowManager.LayoutParams>("mParams"))
            .filter { (v, _) -> v.visibility == View.VISIBLE && v.width > 0 && v.height > 0 }
            .filter { (v, _) -> v.context.applicationContext === RuntimeEnvironment.getApplication() }
    }

    /** Draws every window into one bitmap the size of the bottom one and writes it as PNG. */
    fun screenshot(file: File) {
        val all = windows()
        val base = all.first().first
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for ((v, lp) in all) {
            if (v !== base && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            // Robolectric puts every window at the origin; a smaller one (a dialog) is centred as
            // the window manager would place it.
            val x = if (at[0] == 0 && v.width < base.width) (base.width - v.width) / 2 else at[0]
            val y = if (at[1] == 0 && v.height < base.height) (base.height - v.height) / 2 else at[1]
            canvas.save()
            canvas.translate(x.toFloat(), y.toFloat())
            v.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The texts on screen, window by window, in layout order. */
    fun texts(): List<String> = windows().flatMap { (v, _) -> textsOf(v) }

    private fun textsOf(v: View): List<String> = when (v) {
        is ViewRootForTest -> nodes(v.semanticsOwner.unmergedRootSemanticsNode).mapNotNull(::label)
        is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() && v.isShown })
        is ViewGroup -> (0 until v.childCount).flatMap { textsOf(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** [n] and every node under it. */
    fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)

    /** Every node on screen, topmost window first. */
    fun nodes(): List<SemanticsNode> = roots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun label(n: SemanticsNode): String? =
        (n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: n.config.getOrNull(SemanticsProperties.EditableText)?.text)?.takeIf { it.isNotBlank() }

    /** Clicks the topmost node showing [text] (or its nearest clickable parent); false if none. */
    fun tap(text: String): Boolean {
        for (root in roots()) {
            val hit = nodes(root.semanticsOwner.unmergedRootSemanticsNode).lastOrNull { label(it)?.contains(text) == true }
                ?: continue
            var n: SemanticsNode? = hit
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            val click = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: continue
            click()
            return true
        }
        return false
    }

    /** Clicks the topmost node whose description holds [text] (or its nearest clickable parent). */
    fun tapDescribed(text: String): Boolean {
        var n: SemanticsNode? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> text in d } == true } ?: return false
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: false
    }

    /** The Compose roots on screen, topmost window first. */
    fun roots(): List<ViewRootForTest> = windows().map { it.first }.flatMap(::composeRoots).reversed()

    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }
}

/**
 * A test of jobs run from the app's start: the server stand-in serves the app ([base]), animations
 * are off, the rider has agreed to the privacy policy and granted fine location, and each app the
 * test opened (kept with [LaunchHost.closeAfter]) is closed after it.
 */
abstract class AppStartTest {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val base: String = StubServer.startForApp()

    @Before fun riderAtTheStart() {
        LaunchHost.animationsOff()
        MainActivity.recordAgreement(app.getSharedPreferences("galnevia", Context.MODE_PRIVATE), System.currentTimeMillis())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Each test has its own data folder, but androidx's FileProvider keeps the roots of the first
        // one it served for good: an image shared or a photo taken later would be refused.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun closeApps() = LaunchHost.closeApps()

    /** Settles the screen until [done] holds, failing with [what] and the texts on screen. */
    protected fun settleUntil(what: String, done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            LaunchHost.settle(50)
        }
        assertTrue("$what; on screen: ${LaunchHost.texts()}", done())
    }
}
