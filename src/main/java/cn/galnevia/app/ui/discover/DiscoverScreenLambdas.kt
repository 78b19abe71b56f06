package cn.galnevia.app.ui.discover

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/**
 * Composable content used by [DiscoverScreen]: the search icon, the list's bottom
 * spacer and the "load failed, tap to retry" button text.
 * Held as stable values so they are not re-allocated per recomposition.
 */
internal object DiscoverScreenLambdas {
    /**
     * The string is the icon's content description, so screen readers announce the search purpose.
     */
    val routeNoSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, "按路线号查找", tint = AppColors.ink)
    }

    /**
     * The LazyItemScope receiver limits this to a lazy list item slot, where it adds 16 dp of
     * space below the items.
     */
    val listBottomSpacer: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    val loadFailedRetryLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("加载失败,点此重试", color = AppColors.brand, fontSize = 13.sp) }
}
