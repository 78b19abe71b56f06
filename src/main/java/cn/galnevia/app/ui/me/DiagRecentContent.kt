/*
 * Holds a column-scoped composable lambda that only renders DiagRecentSection, for a card to host.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object DiagRecentContent {
    val content: @Composable ColumnScope.() -> Unit = {
        DiagRecentSection()
    }
}
