/*
 * Renders a share-card preview from an observed bitmap state: a rounded placeholder while the
 * bitmap is null, otherwise a bordered card sized to the bitmap's aspect ratio within the
 * available space. Tapping the card sets the shared full flag to true, and sampleOnly changes the
 * accessibility description and adds a corner badge.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

// ---- 分享卡预览区 ----

/** 分享卡预览；预览图为 null 时显示占位框，点击预览图打开大图。 */
internal class RideReportPreviewUi(
    private val sampleOnly: Boolean,
    private val preview: State<Bitmap?>,
    private val full: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(m: Modifier, align: Alignment) {
        BoxWithConstraints(m, contentAlignment = align) {
            // Reading the state during composition subscribes to it, so a new bitmap recomposes
            // this block.
            val bmp = preview.value
            if (bmp == null) {
                // The placeholder fills all available space, unlike the loaded card, which is
                // sized to its image.
                Box(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(AppColors.line.copy(alpha = .5f)))
            } else {
                // Width over height, e.g. 1080x1920 gives 0.5625.
                val aspect = bmp.width.toFloat() / bmp.height
                // Width is capped by the space available or by the width that fits the height,
                // e.g. maxWidth 360dp and maxHeight 400dp give min(360, 225) = 225dp wide and
                // 400dp tall.
                val cardW = minOf(maxWidth, maxHeight * aspect)   // 等比适配可用宽高
                Box(
                    Modifier.size(cardW, cardW / aspect).clip(RoundedCornerShape(10.dp))
                        .border(1.dp, AppColors.line, RoundedCornerShape(10.dp))
                        .clickable(onClickLabel = "看大图") { full.value = true }
                        .semantics { contentDescription = if (sampleOnly) "分享卡示意预览" else "分享卡预览" },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // No description here because the card's semantics already supply one; the box
                    // matches the aspect ratio, so Fit fills it.
                    Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    if (sampleOnly) {   // 示意卡小标
                        // The outer padding insets the badge from the corner, the inner padding
                        // pads the pill; a 50 percent corner radius makes it a pill.
                        Text(
                            "示意",
                            Modifier.align(Alignment.TopEnd).padding(8.dp)
                                .background(AppColors.ink.copy(alpha = .55f), RoundedCornerShape(50))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            color = AppColors.card,
                            style = WtType.micro.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
        }
    }
}
