package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.common.WtCard

internal object DiagRecentItem {
    /**
     * Same 14-padding card wrapper as ReportFixtureItem, here around DiagRecentContent instead.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        WtCard(padding = 14, content = DiagRecentContent.content)
    }
}
