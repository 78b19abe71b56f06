package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.common.WtCard

internal object ReportFixtureCardItem {
    @Composable
    @JvmStatic
    fun invoke(
        itemScope: LazyItemScope
    ) {
        // Reuses the shared card padding of 14, with content from
        // NaviDebugScreenComposables.reportFixture.
        WtCard(
            padding = 14,
            content = NaviDebugScreenComposables.reportFixture
        )
    }
}
