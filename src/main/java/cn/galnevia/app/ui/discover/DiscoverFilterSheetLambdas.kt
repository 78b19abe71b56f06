package cn.galnevia.app.ui.discover

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import cn.galnevia.app.ui.theme.AppColors

/**
 * Composable content used by the discover filter sheet: the close [Icon].
 * Held as a stable value so it is not re-allocated per recomposition.
 */
internal object DiscoverFilterSheetLambdas {
    /**
     * The "关闭" string is the icon's content description, so accessibility services announce this
     * close control by it.
     */
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, "关闭", tint = AppColors.sub) }
}
