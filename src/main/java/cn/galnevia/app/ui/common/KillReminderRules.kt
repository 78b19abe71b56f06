package cn.galnevia.app.ui.common

import android.app.ApplicationExitInfo
import cn.galnevia.app.navi.NaviResumeRules

/**
 * Pure rules for the kill reminder (the "let it run in background" hint shown when the system
 * killed the process in the background). Kept free of Android/Compose deps.
 */
object KillReminderRules {

  // Pending states. Ordered so Math.max raises (never lowers) the request: a later detection can
  // escalate PENDING→PENDING_RESUMED but never demote it.
  const val NONE = 0
  /**
   * These values must stay ascending, because mark and markResumed rely on maxOf to escalate and
   * never demote.
   */
  const val PENDING = 1
  const val PENDING_RESUMED = 2

  // Exit reasons that are NOT a background kill: the app exiting itself, crashes, ANR, init
  // failure, a permission change, a user stop, or a package update/state change. Everything else
  // reads as the system killing us in the background.
  private val notKilled = setOf(
    ApplicationExitInfo.REASON_EXIT_SELF,
    ApplicationExitInfo.REASON_CRASH,
    ApplicationExitInfo.REASON_CRASH_NATIVE,
    ApplicationExitInfo.REASON_ANR,
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
    ApplicationExitInfo.REASON_PERMISSION_CHANGE,
    ApplicationExitInfo.REASON_USER_STOPPED,
    ApplicationExitInfo.REASON_PACKAGE_UPDATED,
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,
  )

  /**
   * True for exit reasons that mean the system killed the app in the background. An unknown
   * (null) reason counts as a kill; a reason that [NaviResumeRules.removedFromRecents] reads as a
   * swipe from recents does not.
   */
  fun killedBySystem(reason: Int?, description: String? = null): Boolean =
    reason == null || (reason !in notKilled && !NaviResumeRules.removedFromRecents(reason, description))

  /**
   * What a detection should set the pending state to. A kill arms the reminder ([PENDING], or
   * [PENDING_RESUMED] when navigation was resumed), only while [deviceNotSetUp]; otherwise the
   * state is left as is. Arming only raises the request via max, never lowers it.
   */
  fun mark(current: Int, killed: Boolean, resumed: Boolean, deviceNotSetUp: Boolean): Int =
    if (killed && deviceNotSetUp) maxOf(current, if (resumed) PENDING_RESUMED else PENDING) else current

  // Remind-later cap and minimum gap between two showings (one day).
  const val MAX_LATER = 3
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms.
   */
  const val MIN_GAP_MS = 24L * 60 * 60 * 1000

  /**
   * Whether to show the dialog now: pending, not [busy], still not set up, not
   * remind-later-capped, and past the daily gap. [nowMs] and [lastShownMs] are epoch millis;
   * [lastShownMs] 0L means never shown.
   */
  fun canShow(
    pending: Int,
    busy: Boolean,
    nowMs: Long,
    lastShownMs: Long,
    laterCount: Int,
    deviceNotSetUp: Boolean,
  ): Boolean {
    if (pending == NONE || busy || !deviceNotSetUp) return false
    // Allows laterCount 0, 1 and 2; the third "later" stops the reminder for good.
    if (laterCount >= MAX_LATER) return false
    // abs measures the gap in either direction, so a clock set back by more than a day also
    // permits a showing. A lastShownMs of zero or below always passes.
    return lastShownMs <= 0 || kotlin.math.abs(nowMs - lastShownMs) >= MIN_GAP_MS
  }

  fun title(): String = "野径中途被系统关掉过"

  /**
   * Body differs by whether navigation was resumed ([PENDING_RESUMED]): then it leads with
   * “已经自动接上了”; the allowlist advice always follows.
   */
  fun body(pending: Int): String {
    // For PENDING_RESUMED the result is "已经自动接上了。允许野径在后台运行,下次就不会被关。"; otherwise only the second
    // sentence.
    val res = if (pending == PENDING_RESUMED) "已经自动接上了。" else ""
    return "${res}允许野径在后台运行,下次就不会被关。"
  }

  /** Whether anything else is on screen that the reminder must not stack over. */
  fun homeBusy(base: Boolean, navigating: Boolean, resuming: Boolean): Boolean =
    base || navigating || resuming

  /**
   * Marks the reminder as resumed without lowering the request: a pending reminder becomes
   * [PENDING_RESUMED]; if nothing is pending it stays [NONE].
   */
  fun markResumed(current: Int): Int = if (current == NONE) NONE else PENDING_RESUMED
}
