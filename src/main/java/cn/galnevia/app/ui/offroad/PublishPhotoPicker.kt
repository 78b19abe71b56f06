package cn.galnevia.app.ui.offroad

import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.common.WtType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.RoutePhotoDraft
import cn.galnevia.app.ui.common.RoutePhotoPickerRow

/** 发布附照选择行；提交中状态与未登录时的回调交给 [RoutePhotoPickerRow]。 */
internal class PublishPhotoPicker(
    private val photos: RoutePhotoDraft,
    private val onNeedLogin: () -> Unit,
    private val submitting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Reading submitting.value here recomposes the row whenever submission starts or ends,
        // keeping its publishing state current.
        RoutePhotoPickerRow(draft = photos, readOnly = submitting.value, onRetry = onNeedLogin)
    }
}

/** 发布页的照片卡:标题与选择行(提交中只读)。 */
@Composable
internal fun ColumnScope.offroadPublishPhotoCard(
    photoDraft: RoutePhotoDraft,
    onNeedLogin: () -> Unit,
    submitting: MutableState<Boolean>,
) {
    Text("照片(选填)", color = AppColors.sub, style = WtType.caption)
    Spacer(Modifier.size(8.dp))
    PublishPhotoPicker(photoDraft, onNeedLogin, submitting)(this)
}
