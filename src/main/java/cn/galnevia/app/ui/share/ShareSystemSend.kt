/*
 * Renders the card bitmap, passes it with the link to the system share, then calls onSent.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import android.graphics.Bitmap

/**
 * 系统分享发送:渲染卡 → 交给 [sendToSystem]。
 */
internal suspend fun shareSystem(
    context: Context,
    render: suspend () -> Bitmap,
    system: SystemShare,
    link: ShareLink,
    onSent: () -> Unit,
) {
    val bmp = render()
    sendToSystem(context, bmp, system, link)
    onSent()
}
