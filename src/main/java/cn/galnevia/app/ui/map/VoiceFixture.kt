/*
 * Bundles a voice target, an optional phase and a talkback flag that defaults to off.
 */
package cn.galnevia.app.ui.map

import cn.galnevia.app.data.VoiceTarget

data class VoiceFixture(
    val target: VoiceTarget,
    val phase: VoicePhase?,
    val talkback: Boolean = false,
)
