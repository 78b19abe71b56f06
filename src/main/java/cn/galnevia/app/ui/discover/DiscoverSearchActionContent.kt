/*
 * Shows a search icon button whose tap only sets the caller-owned showRouteNoSearch flag to true,
 * leaving the ID lookup itself to whoever observes it.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.galnevia.app.ui.theme.AppColors

/** 定点 ID 查找入口。 */
@Composable
internal fun DiscoverSearchActionContent(
    showRouteNoSearch: MutableState<Boolean>,
) {
    IconButton(onClick = { showRouteNoSearch.value = true }) {
        // The icon has no visible label, so the content description names the action for screen
        // readers.
        Icon(Icons.Outlined.Search, contentDescription = "按 ID 查找定点", tint = AppColors.ink)
    }
}
