package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.common.WtCard

internal object NaviDebugLambda11 {
    /**
     * Wraps lambda_10 in a padded WtCard so it fits one lazy-list item.
     */
    val lambda_11: @Composable LazyItemScope.() -> Unit = {
        WtCard(padding = 14, content = NaviDebugLambda10.lambda_10)
    }
}
