package cn.galnevia.app.data

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.core.app.ActivityCompat

// The classifier for the RECORD_AUDIO runtime permission flow.
//
// The plain `ActivityResultContracts.RequestPermission()` contract
// collapses every non-grant outcome to `false`. Telling the outcomes
// apart takes these inputs:
//
//   1. granted Boolean from the result callback
//   2. shouldShowRequestPermissionRationale BEFORE the request fired
//   3. shouldShowRequestPermissionRationale AFTER the request returns
//   4. "have we been denied before" persisted flag
//   5. how long the request took
//
// The classification itself is kept in pure functions; the Context-based
// wrappers only collect the inputs and persist the result.
object MicPermission {

    /** A callback faster than this means no dialog was shown. */
    const val NO_DIALOG_MS: Long = 400L

    /**
     * Classifies a permission result from live inputs and updates the
     * persisted denied flag when the answer changes it.
     */
    fun noteAnswer(
        ctx: Context,
        activity: Activity?,
        granted: Boolean,
        rationaleBefore: Boolean,
        elapsedMs: Long,
    ): MicAnswer {
        val asked = VoiceUsageCopy.micAsked(ctx)
        // With no activity, this reads as "no rationale", which leans toward DENIED_PERMANENT or
        // NO_ANSWER. mustGoToSettings(ctx, activity) defaults to the opposite.
        val rationaleAfter = rationale(activity) ?: false
        val answer = answer(
            granted = granted,
            rationaleBefore = rationaleBefore,
            rationaleAfter = rationaleAfter,
            deniedBefore = asked,
            elapsedMs = elapsedMs,
        )
        // For example, DENIED_CAN_ASK with asked=false gives true, so the flag is written.
        // NO_ANSWER returns `asked`, so nothing is written.
        val next = deniedFlagAfter(answer, asked)
        // Only write back when the answer changes the flag.
        if (next != asked) {
            if (next) VoiceUsageCopy.markMicAsked(ctx)
            else VoiceUsageCopy.clearMicAsked(ctx)
        }
        return answer
    }

    /**
     * Classify the post-permission state. Pure function — testable
     * without Android Context.
     */
    fun answer(
        granted: Boolean,
        rationaleBefore: Boolean,
        rationaleAfter: Boolean,
        deniedBefore: Boolean,
        elapsedMs: Long,
    ): MicAnswer = when {
        granted -> MicAnswer.GRANTED
        // A rationale after the request means the dialog can still be shown, and that outweighs an
        // earlier denial or a fast callback.
        rationaleAfter -> MicAnswer.DENIED_CAN_ASK
        rationaleBefore || deniedBefore -> MicAnswer.DENIED_PERMANENT
        // For example, 150 ms means DENIED_PERMANENT and 400 ms or more means NO_ANSWER. A
        // negative elapsed value falls outside the range and never counts as instant.
        elapsedMs in 0L until NO_DIALOG_MS -> MicAnswer.DENIED_PERMANENT
        else -> MicAnswer.NO_ANSWER
    }

    /**
     * Whether a tap should go straight to Settings rather than re-firing
     * the system dialog. Pure function — testable without Android Context.
     */
    fun mustGoToSettings(
        granted: Boolean,
        deniedBefore: Boolean,
        rationale: Boolean,
    ): Boolean = !granted && deniedBefore && !rationale

    /**
     * Bridges the pure [mustGoToSettings] classifier to the live Android
     * Context. A `null` activity is treated as "rationale shown", so the
     * tap does not open Settings.
     *
     * Returns TRUE iff the next tap should open the Settings deep-link
     * instead of re-firing `launch(RECORD_AUDIO)`.
     */
    fun mustGoToSettings(
        ctx: Context,
        activity: Activity?,
    ): Boolean {
        // Checked first, so a grant made in Settings clears the stale denied flag before any
        // rationale lookup.
        if (VoiceUsageCopy.micGranted(ctx)) {
            noteGrantedSeen(ctx)
            return false
        }
        val asked = VoiceUsageCopy.micAsked(ctx)
        // A missing activity defaults to true, so the tap re-fires the dialog instead of opening
        // Settings.
        val rationaleNow = rationale(activity) ?: true
        return mustGoToSettings(granted = false, deniedBefore = asked, rationale = rationaleNow)
    }

    /**
     * Clears a stale denied flag once the permission is seen granted, e.g.
     * after the user enabled it from system Settings.
     */
    fun noteGrantedSeen(ctx: Context) {
        // The flag is read first to skip a write when it is already clear.
        if (VoiceUsageCopy.micAsked(ctx)) VoiceUsageCopy.clearMicAsked(ctx)
    }

    /**
     * Reads `shouldShowRequestPermissionRationale` against the live
     * activity; `null` when there is no activity.
     */
    fun rationale(activity: Activity?): Boolean? = activity?.let {
        ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * The denied flag value AFTER applying a classified [MicAnswer].
     * Callers persist the returned flag iff it differs from `deniedBefore`.
     */
    fun deniedFlagAfter(answer: MicAnswer, deniedBefore: Boolean): Boolean = when (answer) {
        // Any denial marks the flag.
        MicAnswer.DENIED_PERMANENT,
        MicAnswer.DENIED_CAN_ASK,
        -> true
        // Grant — the prior denial no longer applies.
        MicAnswer.GRANTED -> false
        // NO_ANSWER: preserve the prior knowledge so a dropped dialog
        // doesn't erase a real denial.
        MicAnswer.NO_ANSWER -> deniedBefore
    }
}
