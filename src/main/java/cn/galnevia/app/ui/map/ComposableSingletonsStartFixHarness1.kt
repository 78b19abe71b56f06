/*
 * Renders VoiceMicButton for VoiceTarget.START, passing an empty lambda as its second argument.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.Composable

import cn.galnevia.app.data.VoiceTarget

@Composable
internal fun StartMicButton() {
    VoiceMicButton(VoiceTarget.START, {})
}
