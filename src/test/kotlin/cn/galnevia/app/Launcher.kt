package cn.galnevia.app

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer
import java.io.File

/**
 * The start: the backend stand-in up, MainActivity launched under Robolectric with the intent
 * given, the screen left to settle, a screenshot written and the texts on screen printed.
 *
 *     mvn -q -B test -Dtest=Launcher [-Dlaunch.args="--es shot discoverfew --ez wt_open_track_record true"]
 *         [-Dlaunch.tap="同意并继续|发现"] [-Dlaunch.settle=3000] [-Dlaunch.out=target/launch.png]
 *
 * launch.args takes extras as `am start` does (--es, --ez, --ei, --el: key value); launch.tap taps
 * each text in turn, as a rider would, letting the screen settle after each.
 * Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun launch() {
        StubServer.startForApp()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        putExtras(intent, System.getProperty("launch.args").orEmpty())
        val settleMs = System.getProperty("launch.settle")?.toLongOrNull() ?: 3000L
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        LaunchHost.settle(settleMs, realTime = true)
        for (text in System.getProperty("launch.tap").orEmpty().split('|').filter { it.isNotBlank() }) {
            println("tap 「$text」: " + if (LaunchHost.tap(text)) "done" else "not on screen")
            LaunchHost.settle(settleMs, realTime = true)
        }
        val out = File(System.getProperty("launch.out") ?: "target/launch.png")
        LaunchHost.screenshot(out)
        println("screenshot: ${out.absolutePath}")
        println("texts on screen:")
        LaunchHost.texts().forEach { println("  $it") }
    }

    /** Extras as `am start` takes them: --es (string), --ez (boolean), --ei (int), --el (long). */
    private fun putExtras(intent: Intent, args: String) {
        val words = args.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        var i = 0
        while (i + 2 < words.size) {
            val (kind, key, value) = Triple(words[i], words[i + 1], words[i + 2])
            when (kind) {
                "--es" -> intent.putExtra(key, value)
                "--ez" -> intent.putExtra(key, value.toBoolean())
                "--ei" -> intent.putExtra(key, value.toInt())
                "--el" -> intent.putExtra(key, value.toLong())
                else -> error("launch.args: expected --es/--ez/--ei/--el, got $kind")
            }
            i += 3
        }
        require(i == words.size) { "launch.args: every extra takes a kind, a key and a value" }
    }
}
