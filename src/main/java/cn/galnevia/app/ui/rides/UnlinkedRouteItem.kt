/*
 * Renders the "no link" row. It is selected when the picked id is empty, and a click clears the
 * pick.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 「不关联」选项
class UnlinkedRouteItem(private val picked: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // An empty string means no route is linked.
        val pv = picked.value
        Row_(
            "不关联",
            "集结页没有进度轴和路线,只按队友位置画图",
            pv.isEmpty(), null, null, { picked.value = "" }
        )
    }
}
