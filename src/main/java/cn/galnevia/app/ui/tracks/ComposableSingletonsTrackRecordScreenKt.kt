/*
 * Keeps composable lambdas as fields of one object, so the track-record screen gets the same
 * instance on every recomposition. Title and text fields take no parameter. Label fields take a
 * RowScope, as button content lambdas do. Three labels are built inline here, and the rest point
 * at values declared elsewhere in this package.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.theme.AppColors

/** TrackRecordScreen 使用的 Composable lambda 单例。 */
internal object ComposableSingletonsTrackRecordScreenKt {

    internal val discardTitle: @Composable () -> Unit = TrackRecordDiscardTitle

    internal val discardText: @Composable () -> Unit = TrackRecordDiscardText

    /**
     * The RowScope parameter type must match the value assigned to it, or this line will not
     * compile; the same holds for the other label fields.
     */
    internal val discardConfirmLabel: @Composable (RowScope) -> Unit = TrackRecordDiscardConfirmLabel

    internal val discardKeepLabel: @Composable (RowScope) -> Unit = TrackRecordDiscardKeepLabel

    internal val recoverTitle: @Composable () -> Unit = TrackRecordRecoverTitle

    // TextButton 内的"继续记录"Text
    internal val recoverContinueLabel: @Composable (RowScope) -> Unit = @Composable { Text(text = "继续记录") }

    // TextButton 内的"丢弃"Text（危险色）
    internal val recoverDiscardLabel: @Composable (RowScope) -> Unit = @Composable { Text(text = "丢弃", color = AppColors.danger) }

    // TextButton 内的"保存为轨迹"Text
    internal val recoverSaveLabel: @Composable (RowScope) -> Unit = @Composable { Text(text = "保存为轨迹") }

    internal val preciseLocationTitle: @Composable () -> Unit = TrackRecordPreciseLocationTitle

    internal val preciseLocationText: @Composable () -> Unit = TrackRecordPreciseLocationText
}
