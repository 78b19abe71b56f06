/*
 * Wraps one card render as a callable: the constructor captures every input, and invoking it
 * suspends until the renderer returns a bitmap or null.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap

internal class CardRenderTask(
    private val cardData: PhotoCardData,
    private val selected: Set<PhotoStat>,
    private val p: Bitmap,
    private val brandIcon: Bitmap?,
    private val cardNick: String,
) {
    // 卡片渲染:把卡片数据、勾选的统计项、照片、品牌图标和昵称交给渲染器画成一张图。
    suspend operator fun invoke(): Bitmap? =
        PhotoCardRenderer.render(cardData, selected, p, brandIcon, cardNick)
}
