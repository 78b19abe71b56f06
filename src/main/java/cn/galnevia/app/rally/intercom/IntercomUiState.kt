package cn.galnevia.app.rally.intercom

import cn.galnevia.app.data.RallyMember

/**
 * The whole intercom as the UI reads it.
 *
 * Holds [rideId] so [session] only hands out the state for the ride it
 * belongs to.
 */
data class IntercomUiState(
    val state: IntercomState = IntercomState.Ready,

    val rideId: String? = null,

    val myAccount: String? = null,

    val micMuted: Boolean = false,

    val roster: IntercomRoster = IntercomRoster(),

    /** Uids audible right now. */
    val speakingUids: Set<Long> = emptySet(),

    /** Whether the local user is speaking. */
    val meSpeaking: Boolean = false,

    val echo: IntercomEchoState = IntercomEchoState.Idle,

    /** Ride id → the message that keeps that ride's intercom locked. */
    val lockedMessages: Map<String, String> = emptyMap(),

    /** The action that needed the mic and did not get it. */
    val micDeniedFor: IntercomAction? = null,
) {
    /** Others on the intercom, plus the local user while in the channel. */
    val headCount: Int get() = roster.otherCount + if (state.inChannel) 1 else 0

    /** The channel state, or null when it belongs to another ride. */
    fun session(forRide: String): IntercomState? =
        state.takeIf { rideId == forRide }

    /** The Echo Test predicate. See [IntercomState.allowsEchoTest]. */
    val echoAllowed: Boolean get() = state.allowsEchoTest

    /** [IntercomGate.mode] for [forRide], fed from this state. */
    fun cardMode(
        forRide: String,
        serverOn: Boolean,
        loggedIn: Boolean,
        teamOpen: Boolean,
        initiatorIsMember: Boolean?,
        voiceUnlocked: Boolean?,
    ): IntercomCardMode = IntercomGate.mode(
        serverOn = serverOn,
        loggedIn = loggedIn,
        teamOpen = teamOpen,
        initiatorIsMember = initiatorIsMember,
        voiceUnlocked = voiceUnlocked,
        session = session(forRide),
        count = headCount,
        micMuted = micMuted,
        lockedMessage = lockedMessages[forRide],
    )

    /** The presenter's output for this roster. */
    fun rows(
        members: List<RallyMember>,
        meUserId: String?,
        meFallbackName: String,
    ): List<IntercomRow> = IntercomRows.build(
        roster = roster,
        speakingUids = speakingUids,
        meSpeaking = meSpeaking,
        micMuted = micMuted,
        members = members,
        meUserId = meUserId,
        meFallbackName = meFallbackName,
    )
}
