/*
 * Builds the map search UI pieces that are driven by a PoiSearcher: a keyboard search action and a
 * status area below the search field. Both read the searcher's state during composition. The
 * status area shows a progress spinner, an error message or an explicit-search row.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.PoiTerm
import cn.galnevia.app.data.PoiTermPlan
import cn.galnevia.app.ui.theme.AppColors

@Composable
internal fun searchKeyActions(searcher: PoiSearcher, s: String): KeyboardActions {
    // Read during composition and captured by the lambda; it can be null, so hiding goes through a
    // safe call.
    val kb = LocalSoftwareKeyboardController.current
    // Pressing the IME search key starts a search only when PoiTerm.plan classifies s as EXPLICIT.
    // For any other plan it only hides the keyboard.
    return KeyboardActions(
        onSearch = {
            if (PoiTerm.plan(s) == PoiTermPlan.EXPLICIT) searcher.searchExplicit(s)
            kb?.hide()
        },
    )
}

/** 搜索进行中 / 失败提示 / 显式搜索入口。 */
@Composable
internal fun SearchStatus(searcher: PoiSearcher, showExplicit: Boolean) {
    val err = searcher.errorText
    val term = searcher.explicitTerm
    val kb = LocalSoftwareKeyboardController.current
    // Branch order sets the priority: an active search hides any error, and an error hides the
    // explicit-search row. If no branch matches, nothing is shown.
    when {
        searcher.searching -> Row(
            Modifier.fillMaxWidth().padding(vertical = 24.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = AppColors.brand,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.size(10.dp))
            Text("搜索中…", color = AppColors.sub, fontSize = 13.sp)
        }
        err != null -> Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.Search, null, Modifier.size(28.dp), tint = AppColors.warn)
            Spacer(Modifier.size(8.dp))
            Text(err, color = AppColors.sub, fontSize = 13.sp, lineHeight = 19.sp)
        }
        // The row needs both the caller's showExplicit flag and a non-null explicitTerm. The click
        // searches the term value read when this composition ran.
        showExplicit && term != null ->
            ExplicitSearchRow(term) {
                kb?.hide()
                searcher.searchExplicit(term)
            }
    }
}
