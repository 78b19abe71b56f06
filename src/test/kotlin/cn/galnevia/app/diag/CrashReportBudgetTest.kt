package cn.galnevia.app.diag

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashReportBudgetTest {

    private val env = CrashReport.Env("0.4.90", "137", "Android 15", "Pixel")

    private fun deep(depth: Int, msg: String): Throwable {
        val t = IllegalStateException(msg)
        // Each field is at the 200-character frame cap, so a frame costs about 600 bytes.
        t.stackTrace = Array(depth) { StackTraceElement("C".repeat(200 + it), "m".repeat(200), "F".repeat(200), it) }
        return t
    }

    @Test
    fun javaCrashShrinksItsFramesUntilTheReportFitsTheBudget() {
        // A four-deep cause chain with long stacks: at 32 frames the report is far over budget.
        val e = deep(200, "a").also { a -> a.initCause(deep(200, "b").also { b -> b.initCause(deep(200, "c").also { it.initCause(deep(200, "d")) }) }) }
        val body = CrashReport.java("r1", 0L, env, "main", "main", e, true, "map")
        assertTrue(J.goMarshalSizeUpperBound(body) <= CrashReport.BUDGET_BYTES)
        val frames = Regex("\"frames\":\\[([^\\]]*)]").find(body)!!.groupValues[1]
        // 32 → 16 → …: the frame cap was halved at least once, and some frames still ship.
        val n = Regex("\\{\"c\":").findAll(frames).count()
        assertTrue("frames shipped: $n", n in 1..16)

        // A small crash ships whole.
        val small = CrashReport.java("r2", 0L, env, "main", "main", IllegalStateException("x").apply {
            stackTrace = Array(5) { StackTraceElement("C$it", "m", "F.kt", it) }
        }, false, "")
        assertEquals(5, Regex("\\{\"c\":").findAll(Regex("\"frames\":\\[([^\\]]*)]").find(small)!!.groupValues[1]).count())
    }

    @Test
    fun oversizedFixedDetailStillShipsAtFrameCapZero() {
        val huge = J.Obj().put("exitInfo", J.Obj().put("description", "x".repeat(CrashReport.BUDGET_BYTES)))
        var calls = 0
        val body = CrashReport.fit { cap -> calls++; CrashReport.exitOnly("r3", "exit", 0L, env, "main", "t", huge) }
        assertTrue(J.goMarshalSizeUpperBound(body) > CrashReport.BUDGET_BYTES)
        // 32, 16, 8, 4, 2, 0: six builds, then it ships anyway.
        assertEquals(6, calls)
    }

    @Test
    fun budgetCountsTheServersEscapesNotJustBytes() {
        // Go's encoder writes < > & and U+2028 as six-byte escapes.
        assertEquals(3 + 6 * 3, J.goMarshalSizeUpperBound("a<b>&c"))
        assertEquals(6, J.goMarshalSizeUpperBound("\u2028"))
        assertEquals(4, J.utf8Len("\uD83D\uDE00"))
        assertEquals(6, J.utf8Len("野径"))
    }
}
