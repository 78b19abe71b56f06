/*
 * Renders a full-width secondary button as a lazy list item; tapping it calls
 * NaviDebug.clearEvents() to empty the navigation debug event log.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.ui.common.WildSecondaryButton

internal object ClearEventsButton {
    @Composable
    @JvmStatic
    fun invoke(
        itemScope: LazyItemScope
    ) {
        // remember keeps one lambda instance across recompositions, so the button always gets the
        // same onClick object.
        val clearEvents: () -> Unit = remember { { NaviDebug.clearEvents() } }
        WildSecondaryButton(
            text = "清空事件流",
            onClick = clearEvents,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
