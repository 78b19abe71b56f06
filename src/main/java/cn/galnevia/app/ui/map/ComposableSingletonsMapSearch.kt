/*
 * Keeps the map search UI's fixed icons and text labels as lambda fields of one object, each built
 * once and reused wherever it is passed. The lambdas take no input and draw with AppColors and
 * fixed sizes. Each is typed for the slot it fills: a plain composable, a LazyItemScope item, or
 * RowScope row content.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

object ComposableSingletonsMapSearch {
    /** 放大镜搜索图标。 */
    internal val searchIcon =
        @Composable
        {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Filled.Search, null, tint = AppColors.sub)
        }


    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy-list item.
     */
    internal val historyHeader: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            Text(
                "历史记录",
                modifier = Modifier.padding(horizontal = 2.dp, vertical = 8.dp),
                color = AppColors.sub, fontSize = 13.sp,
            )
        }


    internal val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text("取消", color = AppColors.ink, fontSize = 15.sp)
        }


    internal val removeWaypointIcon =
        @Composable
        {
            // Unlike the search icon, this icon has a content description, so screen readers
            // announce the removal action.
            Icon(
                Icons.Filled.RemoveCircleOutline,
                "删除这个途经点",
                modifier = Modifier.size(18.dp),
                tint = AppColors.danger,
            )
        }


    /**
     * Draws the same text and style as cancelLabel but is a separate lambda instance, so an edit
     * to one does not change the other.
     */
    internal val cancelLabelCopy: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text("取消", color = AppColors.ink, fontSize = 15.sp)
        }
}
