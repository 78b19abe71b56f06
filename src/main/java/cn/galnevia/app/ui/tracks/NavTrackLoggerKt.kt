/*
 * Maps a ride's flags to a NavCredit, checking them in a fixed priority.
 */
@file:JvmName("NavTrackLoggerKt")

package cn.galnevia.app.ui.tracks

/**
 * 导航骑的归因：模拟 → [NavCredit.NONE_SIMULATED]；否则有保存的轨 → [NavCredit.BY_TRACK]；
 * 否则巡航 → [NavCredit.BY_CRUISE]；其余 → [NavCredit.BY_ENGINE]。
 */
internal fun navCreditOf(simulate: Boolean, savedTrack: Boolean, cruise: Boolean = false): NavCredit = when {
    simulate -> NavCredit.NONE_SIMULATED
    // A saved track outranks cruise, so both true gives BY_TRACK. Simulation overrides both.
    savedTrack -> NavCredit.BY_TRACK
    cruise -> NavCredit.BY_CRUISE
    else -> NavCredit.BY_ENGINE
}
