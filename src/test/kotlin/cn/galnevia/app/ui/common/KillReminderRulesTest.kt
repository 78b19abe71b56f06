/*
 * Checks KillReminderRules as plain functions with no Android context. killedBySystem classifies
 * an exit reason with an optional description. mark and markResumed move the armed state from NONE
 * to PENDING or PENDING_RESUMED. canShow gates display on that state, a busy home, time since last
 * shown, the remind-later count and device setup.
 */
package cn.galnevia.app.ui.common

import android.app.ApplicationExitInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the background-kill reminder rests on: what counts as a kill, arming, and when to show. */
class KillReminderRulesTest {
    /**
     * The minimum gap between showings, which these tests call a day. nowMs = day * 3 leaves room
     * well past a lastShownMs of 0.
     */
    private val day = KillReminderRules.MIN_GAP_MS

    @Test fun onlySystemKillsCount() {
        assertTrue(KillReminderRules.killedBySystem(ApplicationExitInfo.REASON_LOW_MEMORY))
        // A null reason counts as a system kill.
        assertTrue(KillReminderRules.killedBySystem(null))
        assertFalse(KillReminderRules.killedBySystem(ApplicationExitInfo.REASON_CRASH))
        // A swipe from recents is the user's choice, not a kill.
        assertFalse(KillReminderRules.killedBySystem(ApplicationExitInfo.REASON_USER_REQUESTED, "remove task"))
        // For USER_REQUESTED the description decides: "remove task" is not a kill, "other" is.
        assertTrue(KillReminderRules.killedBySystem(ApplicationExitInfo.REASON_USER_REQUESTED, "other"))
    }

    @Test fun armingOnlyRaisesAndNeedsAnUnsetDevice() {
        val none = KillReminderRules.NONE
        // A kill arms nothing while deviceNotSetUp is false.
        assertEquals(none, KillReminderRules.mark(none, killed = true, resumed = false, deviceNotSetUp = false))
        assertEquals(KillReminderRules.PENDING, KillReminderRules.mark(none, true, false, true))
        val resumed = KillReminderRules.mark(none, true, true, true)
        assertEquals(KillReminderRules.PENDING_RESUMED, resumed)
        // A later kill without resume does not lower PENDING_RESUMED back to PENDING.
        assertEquals(resumed, KillReminderRules.mark(resumed, true, false, true))
        // markResumed leaves NONE unchanged: there is nothing armed to mark.
        assertEquals(none, KillReminderRules.markResumed(none))
        assertTrue(KillReminderRules.body(resumed).startsWith("已经自动接上了"))
    }

    @Test fun showsOncePerDayUntilRemindLaterRunsOut() {
        val p = KillReminderRules.PENDING
        assertTrue(KillReminderRules.canShow(p, busy = false, nowMs = day * 3, lastShownMs = 0, laterCount = 0, deviceNotSetUp = true))
        // Each false case changes one input from the passing call above: busy, shown 1 s before
        // now, laterCount at MAX_LATER, then a set-up device.
        assertFalse(KillReminderRules.canShow(p, true, day * 3, 0, 0, true))
        assertFalse(KillReminderRules.canShow(p, false, day * 3, day * 3 - 1000, 0, true))
        assertFalse(KillReminderRules.canShow(p, false, day * 3, 0, KillReminderRules.MAX_LATER, true))
        assertFalse(KillReminderRules.canShow(p, false, day * 3, 0, 0, deviceNotSetUp = false))
        // Navigating alone is enough to make the home busy.
        assertTrue(KillReminderRules.homeBusy(false, navigating = true, resuming = false))
    }
}
