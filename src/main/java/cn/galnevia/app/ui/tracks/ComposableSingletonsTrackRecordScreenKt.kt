package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.theme.AppColors

/** TrackRecordScreen 使用的 Composable lambda 单例。 */
internal object ComposableSingletonsTrackRecordScreenKt {

    internal val `lambda-1`: @Composable () -> Unit = TrackRecordScreenLambda1

    /**
     * lambda-2 holds TrackRecordScreenLambda3 and lambda-10 holds TrackRecordScreenLambda2. Field
     * numbers and object numbers do not match, so look up each target by its field name.
     */
    internal val `lambda-2`: @Composable () -> Unit = TrackRecordScreenLambda3

    /**
     * These two take RowScope, so only slots that supply a row receiver accept them.
     */
    internal val `lambda-3`: @Composable (RowScope) -> Unit = TrackRecordScreenLambda4

    internal val `lambda-4`: @Composable (RowScope) -> Unit = TrackRecordScreenLambda5

    internal val `lambda-5`: @Composable () -> Unit = TrackRecordScreenLambda6

    // Lambda #6: TextButton 内的"继续记录"Text
    internal val `lambda-6`: @Composable (RowScope) -> Unit = @Composable { Text(text = "继续记录") }

    // Lambda #7: TextButton 内的"丢弃"Text（危险色）
    internal val `lambda-7`: @Composable (RowScope) -> Unit = @Composable { Text(text = "丢弃", color = AppColors.danger) }

    // Lambda #8: TextButton 内的"保存为轨迹"Text
    internal val `lambda-8`: @Composable (RowScope) -> Unit = @Composable { Text(text = "保存为轨迹") }

    internal val `lambda-9`: @Composable () -> Unit = TrackRecordScreenLambda10

    internal val `lambda-10`: @Composable () -> Unit = TrackRecordScreenLambda2
}
