package cn.galnevia.app.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 分享模式切换:成绩卡(或「这一刻」)⇄ 照片卡。 */
@Composable
internal fun ShareModeChips(mode: ShareMode, tripCardLabel: String, onModeChange: (ShareMode) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ShareDataChip(tripCardLabel, on = mode == ShareMode.CARD) { if (it) onModeChange(ShareMode.CARD) }
        ShareDataChip("照片卡", on = mode == ShareMode.PHOTO) { if (it) onModeChange(ShareMode.PHOTO) }
    }
}

/**
 * 打开分享时的模式:没有照片参数只能是成绩卡;只发照片、指定了起始照片或这一趟拍过照时先开照片卡。
 */
internal fun initialShareMode(args: PhotoPanelArgs?, photoCount: Int): ShareMode = when {
    args == null -> ShareMode.CARD
    args.photoOnly || args.startPhotoStamp != null || photoCount > 0 -> ShareMode.PHOTO
    else -> ShareMode.CARD
}
