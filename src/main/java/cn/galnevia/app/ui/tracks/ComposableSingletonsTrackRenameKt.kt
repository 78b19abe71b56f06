package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

/** TrackRename 使用的 Composable lambda 单例。 */
internal object ComposableSingletonsTrackRenameKt {

    // TextButton 内的"取消"Text
    internal val cancelLabel: @Composable (RowScope) -> Unit = @Composable { Text(text = "取消", color = AppColors.sub, style = WtType.body) }
}
