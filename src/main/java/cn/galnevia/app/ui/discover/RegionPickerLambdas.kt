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
    val backToCityLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, tint = AppColors.brand); Text("市", color = AppColors.brand)
    }
    /**
     * Same layout as backToCityLabel, pointing back to the province level.
     */
    val backToProvinceLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, tint = AppColors.brand); Text("省份", color = AppColors.brand)
    }
    val allRegionsLabel: @Composable RowScope.() -> Unit = {
        Text("全部地区", color = AppColors.sub)
    }
    val retryLabel: @Composable RowScope.() -> Unit = { Text("重试") }

    /** Shows the [LoadingRow] placeholder as a list item. */
    val loadingItem: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = { LoadingRow() }

    /**
     * Same content as loadingItem, but a separate value, so editing one leaves the other unchanged.
     */
    val loadingItemCopy: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = { LoadingRow() }
    /**
     * Same text as retryLabel, and likewise a separate value.
     */
    val retryLabelCopy: @Composable RowScope.() -> Unit = { Text("重试") }
}
