/*
 * Switches between an action bar tied to the current card bitmap and a fixed-height placeholder,
 * using the compact layout in landscape.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 卡片位图生成后才显示操作栏，否则只放一个占位 Spacer。
 */
@Composable
internal fun ShareActionsUi(
    onDone: () -> Unit,
    landscape: Boolean,
    card: State<Bitmap?>,
) {
    // The state is read once, so the render lambda returns this same non-null bitmap.
    val live = card.value
    if (live != null) {
        ShareCardActionBar(
            enabled = true,
            render = { live },
            onSent = onDone,
            compact = landscape,
        )
    } else {
        Spacer(Modifier.height(if (landscape) 16.dp else 38.dp))
    }
}
