package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.common.WtCard

internal object NaviDebugLambda13 {
    /**
     * Same 14-padding card wrapper as lambda_11, here around lambda_12 instead.
     */
    val lambda_13: @Composable LazyItemScope.() -> Unit = {
        WtCard(padding = 14, content = NaviDebugLambda12.lambda_12)
    }
}
