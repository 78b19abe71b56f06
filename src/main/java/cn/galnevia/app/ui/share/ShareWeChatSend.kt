/*
 * Renders the card, then sends it to WeChat as a link with the bitmap when asLink and allowLink
 * both hold, or as an image otherwise. onSent runs afterward.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/**
 * 微信分享发送:渲染卡 → 链接形态(asLink 且 allowLink)发链接,否则发图片,发给朋友或朋友圈。
 */
internal suspend fun shareWeChat(
    render: suspend () -> Bitmap,
    allowLink: Boolean,
    link: ShareLink,
    timeline: Boolean,
    onSent: () -> Unit,
    asLink: MutableState<Boolean>,
) {
    val bmp = render()
    if (asLink.value && allowLink) {
        WeChatShare.shareLink(link.url, link.title, link.desc, bmp, timeline)
    } else WeChatShare.shareImage(bmp, timeline)
    onSent()
}
