/*
 * Draws the share card preview inside a centered box sized by the caller's modifier. The bitmap is
 * scaled to fit without cropping. The noPhoto flag changes only the accessibility description.
 * Tapping the image sets the shared zoom flag, and this class only ever sets it to true.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import cn.galnevia.app.ui.theme.AppColors

// 预览区:有预览图就显示预览图,没有就铺一块底色。
internal class PreviewUi(
    private val preview: Bitmap?,
    private val noPhoto: Boolean,
    private val zoomPreview: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        Box(modifier = m, contentAlignment = Alignment.Center) {
            val pv = preview
            if (pv != null) {
                Image(
                    bitmap = pv.asImageBitmap(),
                    contentDescription = if (noPhoto) "照片卡示例" else "照片卡预览",
                    // 点一下预览 → 全屏看清楚。
                    modifier = Modifier.fillMaxSize().clickable(onClickLabel = "全屏查看") { zoomPreview.value = true },
                    contentScale = ContentScale.Fit,
                )
            } else {
                // The placeholder fills the same space as the image, so the box keeps its size
                // before a preview exists.
                Box(modifier = Modifier.fillMaxSize().background(AppColors.line))
            }
        }
    }
}
