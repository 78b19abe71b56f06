/*
 * Renders the card layer to a bitmap at the given density, hands it to system sharing, then runs
 * onDone.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * 卡片导出为位图并交给系统分享 [sendToSystem]，之后关闭面板。
 */
internal suspend fun shareCard(
    context: Context, layer: GraphicsLayer, density: Float,
    system: SystemShare, link: ShareLink, onDone: () -> Unit,
) {
    val shareBitmap = layer.toShareBitmap(density)
    sendToSystem(context, shareBitmap, system, link)
    // Reached only when both earlier calls return without throwing.
    onDone()
}
