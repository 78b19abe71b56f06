/*
 * Shows the photo picker row on the offroad publish page. offroadPublishPhotoCard wraps its
 * arguments in a PublishPhotoPicker and invokes it with its own ColumnScope.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.RoutePhotoDraft
import cn.galnevia.app.ui.common.RoutePhotoPickerRow

/** 发布附照选择行；提交中状态与未登录时的回调交给 [RoutePhotoPickerRow]。 */
private class PublishPhotoPicker(
    private val photos: RoutePhotoDraft,
    private val onNeedLogin: () -> Unit,
    private val submitting: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Reading submitting.value here makes the row recompose when submitting changes, and the
        // row is read-only while it is true. onNeedLogin is passed in as onRetry.
        RoutePhotoPickerRow(draft = photos, readOnly = submitting.value, onRetry = onNeedLogin)
    }
}

/** 发布页的照片卡。 */
@Composable
internal fun ColumnScope.offroadPublishPhotoCard(
    photoDraft: RoutePhotoDraft,
    onNeedLogin: () -> Unit,
    submitting: MutableState<Boolean>,
) {
    PublishPhotoPicker(photoDraft, onNeedLogin, submitting)(this)
}
