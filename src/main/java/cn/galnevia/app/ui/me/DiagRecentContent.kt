package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object NaviDebugLambda12 {
    /**
     * Lets DiagRecentSection fill the ColumnScope content slot that WtCard takes.
     */
    val lambda_12: @Composable ColumnScope.() -> Unit = {
        DiagRecentSection()
    }
}
