/*
 * Renders the layer to a bitmap and shares it through WeChat when it is installed, otherwise
 * through the system share sheet.
 */
package cn.galnevia.app.ui.me

import android.content.Context
import androidx.compose.ui.graphics.layer.GraphicsLayer
import cn.galnevia.app.ui.share.WeChatShare
import cn.galnevia.app.ui.share.shareImageToSystem
import cn.galnevia.app.ui.share.toShareBitmap

internal suspend fun shareRiderCardImage(layer: GraphicsLayer, density: Float, context: Context) {
    // toShareBitmap 是个挂起函数,要在协程里调用
    val bmp = layer.toShareBitmap(density)
    // The check is made on every call, so the route follows whatever is installed at that moment.
    if (WeChatShare.isInstalled()) {
        WeChatShare.shareImage(bmp, false)
    } else {
        shareImageToSystem(context, bmp, "rider_card", "野径 · 骑手名片", "我的骑手名片", "分享名片", true)
    }
}
