/*
 * Draws one entry of a model picker in a lazy list: an optional category header, a tappable model
 * row with a subtitle and a trailing icon, and a divider. The class holds the list and picker
 * state, and the lazy list calls invoke once per index. A header appears wherever a row's category
 * differs from the previous row's, so rows need to be grouped by category to get one header per
 * category. Tapping a row reports its model and category through onPick.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.CatalogBrand
import cn.galnevia.app.data.ModelHit
import cn.galnevia.app.ui.theme.AppColors

internal class ModelStepItem(
    private val rows: List<ModelHit>,
    private val searching: Boolean,
    private val categoryFilter: String?,
    private val onPick: (model: String, category: String) -> Unit,
    private val brand: CatalogBrand?,
    private val selected: String,
) {
    @Composable
    fun LazyItemScope.invoke(i: Int) {
        // i must be a valid index into rows; the previous row is read only when i is above zero.
        val r = rows[i]
        // Category header before the first row of each category when browsing the unfiltered list
        val showHeader = !searching && categoryFilter == null &&
            (i == 0 || rows[i - 1].category != r.category)
        if (showHeader) {
            Row(
                Modifier.fillMaxWidth().background(AppColors.bg.copy(alpha = 0.6f))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    r.category, color = AppColors.sub, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.size(6.dp))
                Text(
                    "${brand?.category(r.category)?.models?.size ?: 0}",
                    color = AppColors.sub.copy(alpha = 0.7f),
                    fontSize = 11.sp,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable {
                // The row's own category is sent along with the model, so the caller learns which
                // category the model was picked from.
                onPick(r.model, r.category)
            }.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    r.model, color = AppColors.ink, fontSize = 15.sp,
                    fontWeight = if (r.model == selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // When searching, the subtitle comes from hitSubtitle with the hit's category and
                // matched alias. When browsing, it shows at most two brand aliases; for example,
                // aliases A, B and C give "A / B". With no brand or no aliases the subtitle is
                // empty and is left out below.
                val sub = if (searching) {
                    hitSubtitle(null, r.category, r.alias)
                } else {
                    brand?.aliasesOf(r.model).orEmpty().take(2).joinToString(" / ")
                }
                if (sub.isNotEmpty()) {
                    Text(
                        sub, color = AppColors.sub, fontSize = 11.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (r.model == selected) {
                Icon(Icons.Filled.Check, null, Modifier.size(18.dp), tint = AppColors.brand)
            } else {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                    Modifier.size(18.dp), tint = AppColors.line,
                )
            }
        }
        // Every row except the last gets a hairline divider, indented to line up with the row
        // text.
        if (i < rows.lastIndex) {
            Box(
                Modifier.fillMaxWidth().padding(start = 14.dp).height(0.5.dp)
                    .background(AppColors.line),
            )
        }
    }
}
