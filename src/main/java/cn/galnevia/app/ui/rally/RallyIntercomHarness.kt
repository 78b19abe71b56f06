/*
 * Renders a debug harness for the rally intercom, driven by a comma-separated spec string.
 * RallyIntercomHarness splits the spec into tokens, takes the first token that names a known
 * state, and reads modifier tokens such as longnames, many, page and a surface probe. During
 * composition it forces the intercom instance from IntercomProvider into that state through
 * forceIntercom. The IntercomHarnessOnce key makes sure each distinct spec forces the state only
 * once. It then shows either the full RallyScreen or a column of sharing, intercom and join-code
 * cards, built from a snapshot of the harness members.
 */
package cn.galnevia.app.ui.rally

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.rally.intercom.IntercomAction
import cn.galnevia.app.rally.intercom.IntercomEchoFailure
import cn.galnevia.app.rally.intercom.IntercomEchoState
import cn.galnevia.app.rally.intercom.IntercomProvider
import cn.galnevia.app.rally.intercom.IntercomState
import cn.galnevia.app.rally.intercom.RallyIntercom
import cn.galnevia.app.ui.common.SectionLabel
import cn.galnevia.app.ui.theme.AppColors

/** Ride id shared by the forced intercom state and the harness cards. */
private const val HARNESS_RIDE = "ride_demo"

/**
 * Tokens accepted as the harness state. The first spec token found in this set wins, and every
 * other token is read as a modifier or ignored.
 */
private val HARNESS_STATES = setOf(
    "off", "start", "locked", "lockedstale", "lockedmemo", "connecting", "live", "speaking",
    "muted", "alone", "reconnecting", "failed", "dropped",
    "echofetch", "echo", "echofail", "echofailcred", "echofailplay",
    "peermuted", "micdenied",
)

/** Extra peers appended by `many`. */
private val HARNESS_EXTRA_PEERS = listOf(
    "e" to "大龙", "f" to "二狗", "g" to "阿哲", "h" to "小马", "i" to "老赵",
)

/** Forces [RallyIntercom] into the named harness state; the caller dedups via [IntercomHarnessOnce]. */
private fun forceIntercom(ctx: Context, state: String, many: Boolean) {
	val rig = IntercomProvider.get(ctx)
	// With many, the extra peers get ids 104 upward in list order, so "e" is 104 and "i" is 108.
	// This continues after a, b and c at 101 to 103.
	val extra = if (many) {
		HARNESS_EXTRA_PEERS.mapIndexed { i, (id, _) ->
			RallyIntercom.DebugPeer(104L + i, id)
		}
	} else {
		emptyList()
	}
	val peers = listOf(
		RallyIntercom.DebugPeer(101L, "a"),
		RallyIntercom.DebugPeer(102L, "b"),
		RallyIntercom.DebugPeer(103L, "c"),
	) + extra
	// The same peers with peer "a" flagged as speaking.
	val speakingPeers = listOf(
		RallyIntercom.DebugPeer(101L, "a", true),
		RallyIntercom.DebugPeer(102L, "b"),
		RallyIntercom.DebugPeer(103L, "c"),
	) + extra
	// Cases built on Ready pass a null ride id, while Live, Connecting, Reconnecting and
	// Disconnected use HARNESS_RIDE. "alone" passes no peers, and "muted" adds muted = true to the
	// plain peers.
	when (state) {
		"speaking" -> rig.debugForce(
			IntercomState.Live, HARNESS_RIDE, peers = speakingPeers,
		)
		"peermuted" -> rig.debugForce(
			IntercomState.Live, HARNESS_RIDE,
			peers = speakingPeers,
			speakingPeers = listOf("b"),
		)
		"micdenied" -> rig.debugForce(IntercomState.Ready, null, postDenied = IntercomAction.START)
		"failed" -> rig.debugForce(
			IntercomState.Disconnected("网络不给力,请检查网络后重试", kicked = false), HARNESS_RIDE,
		)
		"connecting" -> rig.debugForce(IntercomState.Connecting, HARNESS_RIDE)
		"reconnecting" -> rig.debugForce(IntercomState.Reconnecting, HARNESS_RIDE, peers = peers)
		// Echo test: fetching the credential.
		"echofetch" -> rig.debugForce(IntercomState.Ready, null, echoTest = IntercomEchoState.Fetching)
		// Running, with the deadline ~8 s ahead.
		"echo" -> rig.debugForce(
			IntercomState.Ready, null,
			echoTest = IntercomEchoState.Running(SystemClock.elapsedRealtime() + 8_000),
		)
		// Failure paths: an SDK error code, a missing credential and an unplayable recording.
		"echofail" -> rig.debugForce(
			IntercomState.Ready, null,
			echoTest = IntercomEchoState.Failed(IntercomEchoFailure.Sdk(-8)),
		)
		"echofailcred" -> rig.debugForce(
			IntercomState.Ready, null,
			echoTest = IntercomEchoState.Failed(
				IntercomEchoFailure.NoCredential("试音暂时用不了,请稍后再试"),
			),
		)
		"echofailplay" -> rig.debugForce(
			IntercomState.Ready, null,
			echoTest = IntercomEchoState.Failed(IntercomEchoFailure.NoPlayback),
		)
		"lockedmemo" -> rig.debugForce(
			IntercomState.Ready, null,
			voiceMemo = mapOf(HARNESS_RIDE to "服务端原话:发起人不是会员"),
		)
		"lockedstale" -> rig.debugForce(
			IntercomState.Ready, null,
			voiceMemo = mapOf(HARNESS_RIDE to "发起人是会员时,全队可用对讲"),
		)
		"dropped" -> rig.debugForce(
			IntercomState.Disconnected("网络不稳,对讲已断开,请重试", kicked = true), HARNESS_RIDE,
		)
		"muted" -> rig.debugForce(IntercomState.Live, HARNESS_RIDE, muted = true, peers = peers)
		"alone" -> rig.debugForce(IntercomState.Live, HARNESS_RIDE)
		"live" -> rig.debugForce(IntercomState.Live, HARNESS_RIDE, peers = peers)
		"off" -> rig.debugForce(IntercomState.Ready, null)
		"start" -> rig.debugForce(IntercomState.Ready, null)
		else -> rig.debugForce(IntercomState.Ready, null) // "locked" and anything unknown: plain Ready.
	}
}

/** The harness member list: me plus four riders (阿强 not sharing). `longnames` swaps in long names
 *  for me and the initiator, and `many` appends [HARNESS_EXTRA_PEERS]. */
private fun intercomHarnessMembers(locked: Boolean, longNames: Boolean, many: Boolean): List<RallyMember> =
	listOf(
		RallyHarness.member(
			"me",
			if (longNames) "老张·一个特别特别长的昵称用来看省略号" else "老张",
			role = "riding", seq = 3, speed = 40.0,
		),
		RallyHarness.member(
			"a",
			if (longNames) "阿杰·发起人的昵称也很长很长很长很长" else "阿杰",
			role = "riding", seq = 5, grade = "initiator", speed = 44.0,
			voiceCapable = !locked,
			voiceIdentity = "引路人", voiceLevel = 5,
		),
		RallyHarness.member(
			"b", "老王", role = "riding", seq = 9, speed = 31.0,
			voiceCapable = true,
		),
		RallyHarness.member("c", "小林", role = "riding", seq = 12, speed = 38.0),
		RallyHarness.member("d", "阿强", role = "not_sharing", seq = null, online = false),
	) + if (many) {
		// These members use the same ids "e" to "i" as the extra debug peers in forceIntercom. All
		// of them share seq 10 and speed 30.0.
		HARNESS_EXTRA_PEERS.map { (id, name) ->
			RallyHarness.member(id, name, role = "riding", seq = 10, speed = 30.0)
		}
	} else {
		emptyList()
	}

@Composable
fun RallyIntercomHarness(spec: String?) {
	// A null spec becomes "start". Tokens are trimmed and empty ones are dropped, so "live,
	// many,," yields live and many. The tokens are recomputed only when spec changes.
	val tokens = remember(spec) { (spec ?: "start").split(',').map { it.trim() }.filter { it.isNotEmpty() } }
	// For "many,muted" the state is "muted", because "many" is not in HARNESS_STATES. A spec with
	// no state token falls back to "start".
	val state = tokens.firstOrNull { it in HARNESS_STATES } ?: "start"
	// Surface probe handed to the intercom card.
	val voiceSub = tokens.firstOrNull {
		// The first token from this set, or null when the spec has none.
		it in setOf("panel", "disclose", "discloseecho", "denied", "deniedecho")
	}
	val longNames = "longnames" in tokens
	val many = "many" in tokens
	// Here locked only clears voiceCapable on the initiator "a". forceIntercom treats "locked" as
	// plain Ready, and "lockedmemo" as Ready with a voice memo.
	val locked = state == "locked" || state == "lockedmemo"
	val ctx = LocalContext.current
	// Members are rebuilt only when one of the three flags changes, and vm follows members. A spec
	// that changes only the state keeps the same snapshot.
	val members = remember(locked, longNames, many) { intercomHarnessMembers(locked, longNames, many) }
	val vm = remember(members) { RallyHarness.snapshot(members) }
	// Runs during composition, forcing the intercom state once per spec via [IntercomHarnessOnce].
	remember(spec) {
		// This block reruns whenever spec changes. It enables rally voice in remote config for
		// every state except "off".
		IntercomFixture.loggedIn = true
		RemoteConfig.debugSetRallyVoice(state != "off")
		// The key lives outside composition, so recomposing or returning with the same spec skips
		// forcing, and a new spec forces again. The trailing true only gives the remember block a
		// value.
		if (IntercomHarnessOnce.key != spec) {
			IntercomHarnessOnce.key = spec
			forceIntercom(ctx, state, many)
		}
		true
	}

	// `page`: the full RallyScreen on the demo ride instead of the card column.
	if ("page" in tokens) {
		// Keyed on spec. It reuses the harness snapshot and demo polyline, with "me" as the
		// current user.
		val pageVm = remember(spec) {
			RallyViewModel(HARNESS_RIDE, snapshot = vm, polyline = RallyHarness.demoPolyline, selfUserId = "me")
		}
		// Start the live map from a fine location grant with no ping failures.
		LaunchedEffect(spec) {
			// These are set inside LaunchedEffect, so they run after composition and once per spec
			// rather than on every recomposition.
			RallyLive.pingFailures = 0
			RallyLive.locationGrant = RallyLive.LocationGrant.FINE
		}
		RallyScreen(HARNESS_RIDE, "周六大明山", viewModel = pageVm, onBack = {})
		// Returning here skips the card column entirely when the page token is present.
		return
	}

	Column(
		modifier = Modifier
			.fillMaxSize()
			.background(AppColors.bg)
			.verticalScroll(rememberScrollState())
			.padding(16.dp),
		verticalArrangement = Arrangement.spacedBy(16.dp),
	) {
		RallySharingRow(
			sharingMode = RallySharingPresence.NotSharing,
			preview = true,
			onLive = {}, onStop = {},
		)
		// surfaceForTest receives voiceSub, which is null when the spec has no probe token.
		RallyIntercomCard(
			rideId = HARNESS_RIDE, viewModel = vm,
			currentUserId = "me",
			surfaceForTest = voiceSub,
		)
		// Join-code card under the intercom card.
		SectionLabel(icon = Icons.Filled.Tag, label = "集结码")
		// The handlers are no-ops and rotating is fixed at false, so the card renders in its idle
		// preview form.
		RallyCodeCard(
			code = "L5NZPJ",
			onCopy = {},
			onRotate = {},
			rotating = false,
		)
	}
}
