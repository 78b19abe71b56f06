package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.common.WtCard

internal object ReportFixtureItem {
    /**
     * Wraps ReportFixtureContent in a padded WtCard so it fits one lazy-list item.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        WtCard(padding = 14, content = ReportFixtureContent.content)
    }
}
