package cn.galnevia.app.ui.rides

import android.content.Context
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.Db
import stubs.server.StubServer

/**
 * The app started against the server stand-in for the 约伴 / 俱乐部 job tests: the rider signed in
 * as the login page does, MainActivity launched with consent given, texts typed and tapped as a
 * rider would; teammates are other accounts calling the stand-in over HTTP.
 */
internal object SocialJobHost {
    private val http = OkHttpClient()

    /** Signs [phone] in with the SMS calls the login page makes and stores the session as it does; the user id. */
    fun login(phone: String, nickname: String = "骑手${phone.takeLast(4)}"): String = LaunchHost.login(phone, nickname)

    /** Another rider on the stand-in: (token, user id). */
    fun other(phone: String): Pair<String, String> {
        call("POST", "v1/auth/sms/send", """{"phone":"$phone"}""", null)
        val code = synchronized(Db) { Db.smsCodes.getValue(phone).first }
        val token = call("POST", "v1/auth/sms/verify", """{"phone":"$phone","code":"$code","nickname":"队友${phone.takeLast(4)}"}""", null)["token"]!!.jsonPrimitive.content
        return token to synchronized(Db) { Db.sessions.getValue(token).userId }
    }

    /** A call as [token]'s rider; the reply's JSON. */
    fun call(method: String, path: String, body: String?, token: String?): JsonObject {
        val rb = (body ?: "".takeIf { method != "GET" })?.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(StubServer.startForApp() + path).method(method, rb)
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        return http.newCall(req).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    fun id(reply: JsonObject): String = reply["id"]!!.jsonPrimitive.content

    /** MainActivity launched with consent already given and the 约伴 tab tapped; the activity. */
    fun launchOn(tab: String = "约伴"): MainActivity {
        StubServer.startForApp()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        MainActivity.recordAgreement(ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE), System.currentTimeMillis())
        // Frames only run as the clock moves (the map home has endless animations).
        ShadowChoreographer.setPaused(true)
        // Compose keeps one AndroidUiDispatcher per JVM, holding the first test's Choreographer and
        // its pending-dispatch flags; Robolectric resets both between tests, so hand it today's.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(ui, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        LaunchHost.closeAfter(app)
        val activity = app.get()
        // The map's location ask (no permission here) is declined as a rider would.
        if (settleUntil(8_000) { shows("去开启") }) tap("暂不", exact = true)
        LaunchHost.settle(300)
        check(tap(tab, exact = true)) { "no tab $tab: ${LaunchHost.texts()}" }
        check(settleUntil { shows("输集结码") }) { "tab $tab not shown: ${LaunchHost.texts()}" }
        return activity
    }

    /** Settles the screen until [cond] holds, for at most [ms] of real time (its clock runs a little slower); whether it did. */
    fun settleUntil(ms: Long = 15_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (synchronized(Db) { cond() }) return true
            LaunchHost.settle(32)
            Thread.sleep(15)
        }
        return synchronized(Db) { cond() }
    }

    /** Waits in real time, running the main thread without moving its clock, until [cond] holds. */
    fun waitReal(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (synchronized(Db) { cond() }) return true
            Thread.sleep(50)
        }
        return synchronized(Db) { cond() }
    }

    fun shows(text: String) = LaunchHost.texts().any { it.contains(text) }

    /** Clicks the topmost node whose text or description shows [text] (or its nearest clickable parent). */
    fun tap(text: String, exact: Boolean = false): Boolean {
        for (root in LaunchHost.roots()) {
            val hit = LaunchHost.nodes(root.semanticsOwner.unmergedRootSemanticsNode).lastOrNull { n -> labels(n).any { if (exact) it == text else it.contains(text) } }
                ?: continue
            var n: SemanticsNode? = hit
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            val click = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: continue
            click()
            return true
        }
        return false
    }

    /** Types [value] into the topmost text field labelled, described or hinted with [hint]. */
    fun type(hint: String, value: String): Boolean {
        for (root in LaunchHost.roots()) {
            val field = LaunchHost.nodes(root.semanticsOwner.unmergedRootSemanticsNode).lastOrNull { n ->
                n.config.getOrNull(SemanticsActions.SetText) != null && LaunchHost.nodes(n).any { c -> labels(c).any { it.contains(hint) } }
            } ?: continue
            field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
            return true
        }
        return false
    }

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

}
