package cn.galnevia.app.ui.map

import androidx.compose.runtime.Composable

/** Middle slot of the voice layer content. */
@Composable
internal fun VoiceLayerContentMiddle(c: VoiceController, talkback: Boolean) {
    // Passes both arguments on unchanged; this slot adds no layout of its own.
    Middle(c, talkback)
}
