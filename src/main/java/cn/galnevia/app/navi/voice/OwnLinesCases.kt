/*
 * Runs scripted scenarios against OwnLines on a simulated clock and reports, for each one, its
 * name, whether the spoken lines matched the expectation, and the lines actually spoken. Each case
 * builds a fresh Rig and drives it with own events, sdk lines and advance calls. Rig supplies
 * OwnLines with a clock, a timer scheduler that returns a cancel action, a speak call that returns
 * a queue id, a queued check, a retract call and a gate reason.
 */
package cn.galnevia.app.navi.voice

internal object OwnLinesCases {

    private const val B = "野径持续为您导航"
    private const val Y = "您已偏离路线,正在为您重新规划"

    fun run(): List<Triple<String, Boolean, List<String>>> {
        val out = mutableListOf<Triple<String, Boolean, List<String>>>()
        // A new Rig per case keeps timers, clock and log from leaking between cases; the
        // comparison uses list equality, so order and count both matter.
        fun case(name: String, expect: List<String>, startText: String? = null, block: Rig.() -> Unit) {
            val rig = Rig(startText)
            rig.block()
            out += Triple(name, rig.said == expect, rig.said.toList())
        }

        case("偏航 1 s 内 SDK 没交偏航句 → 我们念一次", listOf(Y)) {
            own.yawStarted()
            // 1.5 s is past the 1 s window, so the scheduled line fires during advance.
            advance(1_500)
        }

        // 偏航未满 1 s SDK 就交来 = 念它的，我们的撤掉
        case("偏航 1 s 内 SDK 交来偏航句 → 撤我们的、念 SDK 的", listOf("SDK:您已偏离路线")) {
            own.yawStarted()
            advance(400)
            sdk("您已偏离路线")
            advance(2_000)
        }

        case("SDK 说过偏航句后,本进程之后以 SDK 为准", listOf("SDK:前方偏航,正在重新规划")) {
            sdk("前方偏航,正在重新规划")
            advance(60_000)
            own.yawStarted()
            advance(2_000)
        }

        // SDK's line is logged at 300 ms when it arrives, and ours at the 1 s timer, so the SDK
        // line comes first.
        case("算路结果句不算偏航句(我们照念)", listOf("SDK:已为您重新规划路线,全程12公里", Y)) {
            own.yawStarted()
            advance(300)
            sdk("已为您重新规划路线,全程12公里")
            advance(2_000)
        }

        case("我们先念过,10 s 内 SDK 才交来偏航句 → 丢 SDK 那句", listOf(Y)) {
            own.yawStarted()
            advance(1_500)
            // Our line fires and the queue clears in the first advance; the SDK line then arrives
            // at 6.5 s, inside 10 s.
            advance(5_000)
            sdk("您已偏离路线")
        }

        case("我们那句还排着没开口,SDK 交来偏航句 → 撤我们的", listOf("SDK:您已偏离路线")) {
            own.yawStarted()
            // Leaving the queue unflushed keeps our id queued, so the retract path runs when the
            // SDK line arrives.
            advance(1_200, startQueued = false)
            sdk("您已偏离路线")
        }

        // Yaw events come at 0 s, 1.5 s and 12 s; only the second falls within 10 s of a spoken
        // line.
        case("10 s 内再次偏航不重复,过了 10 s 再念", listOf(Y, Y)) {
            own.yawStarted()
            advance(1_500)
            own.yawStarted()
            advance(1_500)
            advance(9_000)
            own.yawStarted()
            advance(1_500)
        }

        // Calls come at 0 s, 20 s and 31 s; with no advance after the last one, the expected
        // second line must be spoken during the call itself.
        case("切后台念品牌句,30 s 内不重复", listOf(B, B)) {
            own.appBackground()
            advance(20_000)
            own.appBackground()
            advance(11_000)
            own.appBackground()
        }

        case("切后台我们先念,10 s 内 SDK 品牌句丢掉", listOf(B)) {
            own.appBackground()
            advance(3_000)
            sdk(B)
        }

        case("SDK 先交品牌句,10 s 内切后台我们不念", listOf("SDK:$B")) {
            sdk(B)
            advance(3_000)
            own.appBackground()
        }

        // A non-null gate reason is expected to silence both our lines.
        case(
            "百度播报模式静音 / 仅提示音:两句都不念",
            emptyList(),
            startText = "百度播报模式是静音 / 仅提示音"
        ) {
            own.yawStarted()
            advance(2_000)
            own.appBackground()
        }
        return out
    }

    private class Rig(gateReason: String? = null) {
        var t = 0L
        val said = arrayListOf<String>()
        val queue = linkedSetOf<String>()
        /**
         * Each entry pairs a due time with its action; the cancel lambda removes that exact pair.
         */
        private val timers = mutableListOf<Pair<Long, () -> Unit>>()
        private var seq = 0
        var gate: String? = gateReason

        val own = OwnLines(
            { t },
            { delay, action ->
                val pair = Pair(t + delay, action)
                timers += pair
                ({ timers.remove(pair) })
            },
            { text ->
                val id = "o${++seq}"
                said += text
                queue += id
                id
            },
            { queue.contains(it) },
            { id ->
                queue.remove(id)
                said.removeAt(said.size - 1) // 撤掉最后念的那句
            },
            { gate }
        )

        fun sdk(text: String) {
            // Only lines that sdkLine accepts are logged, with the SDK: prefix.
            if (own.sdkLine(text)) said += "SDK:$text"
        }

        // 推进 ms；startQueued=true（默认）时推进完清空队列，排着的句子都算已开口
        fun advance(ms: Long, startQueued: Boolean = true) {
            val target = t + ms
            while (true) {
                // The earliest due timer runs first, and the loop rescans so timers scheduled by a
                // firing action inside the window also run.
                val next = timers.filter { it.first <= target }.minByOrNull { it.first } ?: break
                timers.remove(next)
                // The clock moves to each due time before its action runs, so the action reads
                // that time.
                t = next.first
                next.second()
            }
            t = target
            if (startQueued) queue.clear()
        }
    }
}
