package cn.galnevia.app.ui.discover

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.galnevia.app.ui.theme.AppColors

/**
 * Composable content used by the region picker: the back buttons to the city and
 * province levels, the "all regions" button, the retry buttons and the loading rows.
 * Held as stable values so they are not re-allocated per recomposition.
 */
internal object RegionPickerLambdas {
    /**
     * The icon has no description because the Text beside it already labels the button, so screen
     * readers read the label once.
     */
    val lambda1: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, tint = AppColors.brand); Text("市", color = AppColors.brand)
    }
    /**
     * Same layout as lambda1, pointing back to the province level.
     */
    val lambda2: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, tint = AppColors.brand); Text("省份", color = AppColors.brand)
    }
    val lambda3: @Composable RowScope.() -> Unit = {
        Text("全部地区", color = AppColors.sub)
    }
    val lambda4: @Composable RowScope.() -> Unit = { Text("重试") }

    /** Shows the [LoadingRow] placeholder as a list item. */
    val lambda5: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = { LoadingRow() }

    /**
     * Same content as lambda5, but a separate value, so editing one leaves the other unchanged.
     */
    val lambda6: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = { LoadingRow() }
    /**
     * Same text as lambda4, and likewise a separate value.
     */
    val lambda7: @Composable RowScope.() -> Unit = { Text("重试") }
}
