/*
 * Renders the trip-recording screen in one fixed scenario, picked by the string key passed in, for
 * preview and inspection. Shared sample values are built once at the top: a demo track, its
 * distance, climb and final altitude, a fix start time and the matching live fix. Each `when`
 * branch passes those values, or its own, to `TrackRecordContent`, so the screen can be shown
 * recording, paused, idle, saving, saved or in an error state. Some branches keep their own
 * remembered state, such as an open overlay or an auto-center flag and snap token, and wire the
 * screen's callbacks to change it. The "tick" branch also runs a coroutine that advances the clock
 * over time.
 */
package cn.galnevia.app.ui.tracks

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import cn.galnevia.app.data.RideMotion
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.ui.offroad.OffroadFixture
import cn.galnevia.app.ui.share.rememberTripCamera
import cn.galnevia.app.ui.share.rememberTripNotice
import kotlinx.coroutines.delay



/**
 * Takes the scenario key and emits at most one screen. A key that no branch matches hits the empty
 * `else` and draws nothing.
 */
@Composable
fun TrackRecordHarness(state: String) {
    // `base` feeds the shared distance, climb and altitude below, and `base.last()` needs at least
    // one point. It is not wrapped in `remember`, so it is rebuilt on every recomposition, while
    // `withPause` is built from the first `base` only.
    val base = demoPoints(40, 600.0)
    // Kept with `remember`, so the paused variant is built once for as long as this call stays in
    // composition. The save branches reuse it.
    val withPause = remember { withPauses(base, listOf(10, 20, 30)) }
    val distM = TrackMath.distanceM(base)
    val gain = TrackMath.ascentM(base)
    val alt = base.last().alt
    // Remembered so the start time stays fixed across recompositions. Every `liveAtEnd` call in
    // this function then gets the same reference time, whichever branch is active.
    val fixStart = remember { SystemClock.elapsedRealtime() }
    val sampleAt = liveAtEnd(fixStart, base)
    // Reads the nearest provided ride-card fixture from composition. `expanded` only seeds the
    // dark-map flag below, while `dragDp` is passed straight through as `dragDeg` wherever a
    // branch sets it.
    val daylight = LocalRideCardFixture.current
    // Declared above the `when`, so a change of `state` alone does not reset it. The branches that
    // pass `dark` and `onScrub` (stopped, ref/idle, recording, parkshort/parkcity) share one
    // value, and a scrub in one is still there in the others. Because `remember` reads
    // `daylight.expanded` only once, later changes to the fixture do not reach it.
    var storedDarkMap by remember { mutableStateOf(daylight.expanded) }
    // Each key picks one branch, and several keys share a branch that then tells them apart by
    // comparing `state` again.
    when (state) {
        "stopped" -> {
            // Remembered inside this branch, so it is dropped when another branch is chosen and
            // starts as null, meaning no overlay, on return. `onOverlay` stores the requested
            // overlay and `onOverlayDismiss` clears it.
            var overlay by remember { mutableStateOf<RideOverlay?>(null) }
            // An empty recorder trip id becomes null, so the camera gets either a real id or null,
            // never an empty string.
            val tripId = TrackRecorder.tripId.takeIf { it.isNotEmpty() }
            val notice = rememberTripNotice()
            // Built from the trip id and the notice created on the line above, then handed to the
            // screen as `camera`.
            val camera = rememberTripCamera(tripId, notice)
            TrackRecordContent(
                recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false,
                waitingFix = false, distM = distM, elapsedSec = 743, speedKmh = 0, maxSpeedKmh = 68,
                photoCount = 26, paused = true, signalLost = false, altM = alt, elevGainM = gain,
                profile = stripFixture(distM.toDouble(), alt), motion = RideMotion(true, 31, 28, 2, 1),
                dark = storedDarkMap, onScrub = { v -> storedDarkMap = v }, dragDeg = daylight.dragDp,
                sampleCount = 12, profileTrimmed = { base }, pointsVersion = 1, liveFix = sampleAt,
                moment = overlay, onClose = {}, camera = camera,
                onOverlay = { overlay = it }, onOverlayDismiss = { overlay = null },
            )
        }
        "idlefollow", "idlenorthup" -> {
            // Auto-centering starts on only for "idlefollow", and "idlenorthup" starts with it
            // off.
            var idleAutoCenter by remember { mutableStateOf(state == "idlefollow") }
            // Each toggle bumps this token, so every press yields a new value even when the flag
            // returns to an earlier setting. For example, from off with token 0, two presses give
            // on/1 and then off/2.
            var idleSnapToken by remember { mutableIntStateOf(0) }
            TrackRecordContent(
                recording = false,
                perm = TrackPerm.GRANTED,
                error = null,
                notificationsOff = false,
                waitingFix = false,
                distM = 0,
                elapsedSec = 0,
                speedKmh = 0,
                maxSpeedKmh = 0,
                altM = Double.NaN,
                elevGainM = 0,
                profileTrimmed = { emptyList() },
                pointsVersion = 0,
                autoCenter = idleAutoCenter,
                snapToken = idleSnapToken,
                onToggleCenter = {
                    idleAutoCenter = !idleAutoCenter
                    idleSnapToken = idleSnapToken + 1
                },
                onClose = {},
            )
        }
        "ref", "idle" -> {
            // Only "ref" gets the fixture's polyline as a reference route, while "idle" passes
            // null and shows the same idle screen without one.
            val referenceGeometry = if (state == "ref") OffroadFixture.draft("fixture-ref").polyline else null
            TrackRecordContent(
                referenceGeometry = referenceGeometry, recording = false, perm = TrackPerm.GRANTED, error = null,
                notificationsOff = false, waitingFix = false, distM = 0, elapsedSec = 0, speedKmh = 0,
                maxSpeedKmh = 0, altM = Double.NaN, elevGainM = 0,
                dark = storedDarkMap, onScrub = { v -> storedDarkMap = v }, dragDeg = daylight.dragDp,
                profileTrimmed = { emptyList() }, pointsVersion = 0, onClose = {},
            )
        }
        "recording" -> TrackRecordContent(
            recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            distM = distM, elapsedSec = 743, speedKmh = 42, maxSpeedKmh = 68, altM = alt, elevGainM = gain,
            profile = stripFixture(distM.toDouble(), alt), motion = RideMotion(true, 31, 28, 2, 1),
            dark = storedDarkMap, onScrub = { v -> storedDarkMap = v }, dragDeg = daylight.dragDp,
            sampleCount = 12, profileTrimmed = { base }, pointsVersion = 1, liveFix = sampleAt, onClose = {},
        )
        "parkshort", "parkcity" -> {
            // "parkshort" uses the short line and later reports 112 s elapsed, while "parkcity"
            // uses the city fixture with 228 s. Distance, final altitude and live fix are all read
            // from whichever trip is chosen here.
            val trip = if (state == "parkshort") demoShortLine(140.6) else demoCity499()
            // Kept per branch like the overlay in "stopped", so the paused park screens can open
            // and dismiss overlays on their own.
            var overlay by remember { mutableStateOf<RideOverlay?>(null) }
            TrackRecordContent(
                recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false,
                waitingFix = false, distM = TrackMath.distanceM(trip),
                elapsedSec = if (state == "parkshort") 112 else 228, speedKmh = 0, maxSpeedKmh = 7,
                photoCount = 5, paused = true, signalLost = false, altM = trip.last().alt, elevGainM = 0,
                dark = storedDarkMap, onScrub = { v -> storedDarkMap = v }, dragDeg = daylight.dragDp,
                sampleCount = 1, profileTrimmed = { trip }, pointsVersion = 1,
                liveFix = liveAtEnd(fixStart, trip), moment = overlay, onClose = {},
                onOverlay = { overlay = it }, onOverlayDismiss = { overlay = null },
            )
        }
        "saved" -> SavedStepHarness(demoPoints(), shareMode = 3)
        "savedfrag" -> {
            // Joins two lines into one list. Both start two days (2 × 86,400,000 ms) before
            // `demoBase`, and the second starts 200,000 ms, or 200 s, after the first. The result
            // is passed to the saved step with share mode 2.
            val day = demoBase
            SavedStepHarness(demoLine(1200.0, 120, day - 2 * 86_400_000L) + demoLine(900.0, 90, day - 2 * 86_400_000L + 200_000L, 6000.0, true), shareMode = 2)
        }
        "savedshort" -> SavedStepHarness(demoLine(1400.0, 140, demoBase - 2 * 86_400_000L), shareMode = 1)
        "savedtrim" -> SavedStepHarness(demoPoints(40, 60.0), shareMode = 0)
        "savelong" -> TrackRecordContent(
            recording = false, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            distM = distM, elapsedSec = 1013, speedKmh = 0, maxSpeedKmh = 68, elevGainM = gain,
            profileTrimmed = { withPause }, pointsVersion = 1, finished = true,
            tripName = "临安出发经太湖源镇翻过天目山大峡谷再绕回青山湖边吃一碗片儿川面",
            onClose = {},
        )
        "savemotion", "savemotionbottom" -> {
            // Remembered so the motion points, and the distance, elapsed time and top speed
            // derived from them, stay the same across recompositions.
            val trip = remember { RideMotionFixture.points() }
            TrackRecordContent(
                recording = false, perm = TrackPerm.GRANTED, error = null, notificationsOff = false,
                waitingFix = false, distM = TrackMath.distanceM(trip),
                elapsedSec = ((trip.last().t - trip.first().t) / 1000).toInt(), speedKmh = 0,
                maxSpeedKmh = TrackMath.maxSpeedKmh(trip), motionAtBottom = state == "savemotionbottom",
                profileTrimmed = { trip }, pointsVersion = 1, finished = true, onClose = {},
            )
        }
        "save", "savenologin" -> TrackRecordContent(
            recording = false, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            distM = distM, elapsedSec = 1013, speedKmh = 0, maxSpeedKmh = 68, elevGainM = gain,
            profileTrimmed = { withPause }, pointsVersion = 1, finished = true,
            loggedIn = state == "save", onClose = {},
        )
        "saveempty" -> TrackRecordContent(
            recording = false, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            distM = 0, elapsedSec = 33, speedKmh = 0, maxSpeedKmh = 0, photoCount = 0, elevGainM = 0,
            profileTrimmed = { emptyList() }, pointsVersion = 0, finished = true, onClose = {},
        )
        "saveshort" -> {
            // A 40-point demo track built with 12.0 instead of the 600.0 used for `base`. Its
            // distance is measured from the points rather than fixed.
            val shortTrip = demoPoints(40, 12.0)
            TrackRecordContent(
                recording = false, perm = TrackPerm.GRANTED, error = null, notificationsOff = false,
                waitingFix = false, distM = TrackMath.distanceM(shortTrip), elapsedSec = 96, speedKmh = 0,
                maxSpeedKmh = 9, photoCount = 2, elevGainM = 0, profileTrimmed = { shortTrip },
                pointsVersion = 1, finished = true, onClose = {},
            )
        }
        "save499", "savefocus" -> {
            // "save499" uses the city fixture with 228 s and an 18 km/h top speed. "savefocus"
            // reuses `base` with 743 s and 68 km/h, and only it sets `focusName`.
            val trip = if (state == "save499") demoCity499() else base
            TrackRecordContent(
                recording = false, perm = TrackPerm.GRANTED, error = null, notificationsOff = false,
                waitingFix = false, distM = TrackMath.distanceM(trip),
                elapsedSec = if (state == "save499") 228 else 743, speedKmh = 0,
                maxSpeedKmh = if (state == "save499") 18 else 68,
                profileTrimmed = { trip }, pointsVersion = 1, finished = true,
                focusName = state == "savefocus", onClose = {},
            )
        }
        "nosave" -> TrackRecordContent(
            recording = false, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            distM = 0, elapsedSec = 0, speedKmh = 0, maxSpeedKmh = 0, profileTrimmed = { emptyList() },
            pointsVersion = 0, tooShort = true, onClose = {},
        )
        "moment500" -> {
            // Opens the moment-share overlay as a fixed value with no overlay callbacks, so it
            // cannot be dismissed from here.
            val trip = demoCity499()
            TrackRecordContent(
                recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false,
                waitingFix = false, distM = TrackMath.distanceM(trip), elapsedSec = 228, speedKmh = 0,
                maxSpeedKmh = 7, photoCount = 5, paused = true, signalLost = false, altM = trip.last().alt,
                elevGainM = 0, sampleCount = 1, profileTrimmed = { trip }, pointsVersion = 1,
                liveFix = liveAtEnd(fixStart, trip), moment = RideOverlay.MOMENT_SHARE, onClose = {},
            )
        }
        "moment" -> TrackRecordContent(
            recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            distM = distM, elapsedSec = 743, speedKmh = 0, maxSpeedKmh = 68, photoCount = 26, paused = true,
            signalLost = false, altM = alt, elevGainM = gain, sampleCount = 12, profileTrimmed = { base },
            pointsVersion = 1, liveFix = sampleAt, moment = RideOverlay.MOMENT_SHARE, onClose = {},
        )
        "momentnoshape" -> {
            val trip = demoPoints(40, 20.0)
            TrackRecordContent(
                recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false,
                waitingFix = false, distM = TrackMath.distanceM(trip), elapsedSec = 420, speedKmh = 0,
                maxSpeedKmh = 14, photoCount = 3, paused = true, signalLost = false, altM = Double.NaN,
                elevGainM = 0, sampleCount = 12, profileTrimmed = { trip }, pointsVersion = 1,
                liveFix = liveAtEnd(fixStart, trip), moment = RideOverlay.MOMENT_SHARE, onClose = {},
            )
        }
        "northup", "northupflash", "flash", "rot30" -> {
            // One heading line serves four keys. "rot30" and "flash" show riding at 29 km/h with
            // auto-center on, and "northup" and "northupflash" show paused at 0 km/h with it off.
            // The `flash` flag is set only for the keys ending in "flash".
            val heading = demoHeadingLine(30.0, 400.0)
            val flashSpokeOn = state == "rot30" || state == "flash"
            // Seeded from the key once. After that only `onToggleCenter` changes it, together with
            // `flashSnapToken`, as in the idle branch.
            var flashAutoCenter by remember { mutableStateOf(flashSpokeOn) }
            var flashSnapToken by remember { mutableIntStateOf(0) }
            val md = TrackMath.distanceM(heading)
            val flashSpeed = if (flashSpokeOn) 29 else 0
            // Uses the shared `fixStart` but this branch's own heading line, so the live fix
            // follows this track, not `base`.
            val flashSample = liveAtEnd(fixStart, heading)
            val spokeOn = flashAutoCenter
            val snapToken = flashSnapToken
            val flash = state.endsWith("flash")
            // Built the same way as in "stopped": a non-empty recorder trip id or null, plus a
            // fresh trip notice.
            val camera = rememberTripCamera(
                TrackRecorder.tripId.takeIf { it.isNotEmpty() },
                rememberTripNotice(),
            )
            TrackRecordContent(
                recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false,
                waitingFix = false, distM = md, elapsedSec = 50, speedKmh = flashSpeed, maxSpeedKmh = 31,
                paused = !flashSpokeOn, signalLost = false, altM = 60.0, elevGainM = 0, sampleCount = 7,
                profileTrimmed = { heading }, pointsVersion = 1, liveFix = flashSample,
                autoCenter = spokeOn, snapToken = snapToken, onToggleCenter = {
                    flashAutoCenter = !flashAutoCenter
                    flashSnapToken = flashSnapToken + 1
                },
                flash = flash, onClose = {}, camera = camera,
            )
        }
        "tick" -> {
            // Starts at 12 and stops at 14, so the screen shows 12, then 13 after 6 s, then 14
            // after another 3 s. The loop waits one more 3 s and then ends, since 14 is not below
            // 14.
            var tickSec by remember { mutableIntStateOf(12) }
            // After a 6 s pause the clock advances every 3 s until it reaches 14.
            LaunchedEffect(Unit) {
                // `LaunchedEffect(Unit)` starts once when this branch enters composition and is
                // cancelled when it leaves. Coming back to "tick" resets the counter to 12 and
                // starts the timing again.
                delay(6000L)
                while (tickSec < 14) {
                    tickSec = tickSec + 1
                    delay(3000L)
                }
            }
        // The same counter feeds elapsed time, altitude and elevation gain, so all three step
        // together.
        TrackRecordContent(

            recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            distM = distM, elapsedSec = tickSec, speedKmh = 42, maxSpeedKmh = 68,
            altM = tickSec.toDouble(), elevGainM = tickSec, sampleCount = 12, profileTrimmed = { base },
            pointsVersion = 1, liveFix = sampleAt, onClose = {},
        )
        }
        "notify" -> TrackRecordContent(
            recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = true, waitingFix = false,
            distM = distM, elapsedSec = 743, speedKmh = 42, maxSpeedKmh = 68, altM = alt, elevGainM = gain,
            sampleCount = 12, profileTrimmed = { base }, pointsVersion = 1, liveFix = sampleAt, onClose = {},
        )
        "tunnel" -> TrackRecordContent(
            recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            distM = distM, elapsedSec = 743, speedKmh = 0, maxSpeedKmh = 68, paused = true, signalLost = true,
            altM = alt, elevGainM = gain, sampleCount = 12, profileTrimmed = { base }, pointsVersion = 1,
            liveFix = sampleAt, onClose = {},
        )
        "jump" -> TrackRecordContent(
            recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            jumpCount = 2, distM = 340, elapsedSec = 96, speedKmh = 31, maxSpeedKmh = 52, altM = alt,
            elevGainM = 18, sampleCount = 12, profileTrimmed = { base }, pointsVersion = 1, liveFix = sampleAt,
            onClose = {},
        )
        "long" -> TrackRecordContent(
            recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            distM = 312_400, elapsedSec = 20480, speedKmh = 108, maxSpeedKmh = 121, altM = 1732.0,
            elevGainM = 2480, sampleCount = 128, profileTrimmed = { base }, pointsVersion = 1,
            liveFix = sampleAt, onClose = {},
        )
        "wide" -> TrackRecordContent(
            recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            distM = 312_400, elapsedSec = 38480, speedKmh = 108, maxSpeedKmh = 188, altM = 5321.0,
            elevGainM = 2480, sampleCount = 128, profileTrimmed = { base }, pointsVersion = 1,
            liveFix = sampleAt, onClose = {},
        )
        "noalt" -> TrackRecordContent(
            recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            distM = distM, elapsedSec = 743, speedKmh = 42, maxSpeedKmh = 68, altM = Double.NaN, elevGainM = 0,
            sampleCount = 12, profileTrimmed = { base }, pointsVersion = 1, liveFix = sampleAt, onClose = {},
        )
        "coarse" -> TrackRecordContent(
            recording = false, perm = TrackPerm.COARSE_ONLY, askPermission = true, error = null,
            notificationsOff = false, waitingFix = false, distM = 0, elapsedSec = 0, speedKmh = 0, maxSpeedKmh = 0,
            profileTrimmed = { emptyList() }, pointsVersion = 0, onClose = {},
        )
        "denied" -> TrackRecordContent(
            recording = false, perm = TrackPerm.DENIED, askPermission = true, error = null,
            notificationsOff = false, waitingFix = false, distM = 0, elapsedSec = 0, speedKmh = 0, maxSpeedKmh = 0,
            profileTrimmed = { emptyList() }, pointsVersion = 0, onClose = {},
        )
        "failed" -> TrackRecordContent(
            recording = false, perm = TrackPerm.GRANTED,
            error = "没能开始记录,请确认已允许野径使用位置信息后重试",
            notificationsOff = false, waitingFix = false, distM = 0, elapsedSec = 0, speedKmh = 0, maxSpeedKmh = 0,
            profileTrimmed = { emptyList() }, pointsVersion = 0, onClose = {},
        )
        "nofix" -> TrackRecordContent(
            recording = true, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = true,
            distM = 0, elapsedSec = 46, speedKmh = 0, maxSpeedKmh = 0, paused = true, signalLost = true,
            altM = Double.NaN, elevGainM = 0, profileTrimmed = { emptyList() }, pointsVersion = 0, onClose = {},
        )
        "recover" -> TrackRecordContent(
            recording = false, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
            distM = 0, elapsedSec = 0, speedKmh = 0, maxSpeedKmh = 0, profileTrimmed = { emptyList() },
            pointsVersion = 0, orphanCount = 12400, onClose = {},
        )
        else -> {}
    }
}
