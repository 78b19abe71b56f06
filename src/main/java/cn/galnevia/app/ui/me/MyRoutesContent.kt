/*
 * Draws the body of the "我的路线" card: a header with the route count and an import button, then one
 * row per item in `shown`, then an optional expand/collapse bar. Each item is drawn by its own row
 * composable, chosen by whether it is a saved route or an imported offroad track. Nothing is
 * deleted or toggled here directly: taps write into the caller's MutableState holders (`expanded`,
 * `pendingDelete`, `pendingImportDelete`), and the caller reacts to those values.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.SavedRoute
import cn.galnevia.app.ui.common.SectionLabel
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.nav.OffroadImportButton
import cn.galnevia.app.ui.nav.OffroadLayer
import cn.galnevia.app.ui.offroad.OffroadImportRow
import cn.galnevia.app.ui.offroad.OffroadImportSummary
import cn.galnevia.app.ui.theme.AppColors

/** Content of the "我的路线" card: header, the shown rows and the expand/collapse toggle. */
@Composable
internal fun ColumnScope.MyRoutesCardContent(
    routes: List<MyRouteItem>,
    shown: List<MyRouteItem>,
    canExpand: Boolean,
    expanded: MutableState<Boolean>,
    onOpen: (SavedRoute) -> Unit,
    pendingDelete: MutableState<SavedRoute?>,
    pendingImportDelete: MutableState<OffroadImportSummary?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel(Icons.Filled.Route, "我的路线")
        // The weighted spacer takes up the free width, which pushes the count and the import
        // button to the trailing edge.
        Spacer(Modifier.fillMaxWidth().weight(1f))
        // The count is hidden when there are no routes; with 3 routes it reads "3 条".
        if (routes.isNotEmpty()) {
            Text("${routes.size} 条", color = AppColors.sub, fontSize = 12.sp)
        }
        Spacer(Modifier.size(8.dp))
        // Opens the offroad layer on its import target, with no preselected argument.
        OffroadImportButton({ OffroadLayer.open(OffroadLayer.Target.Import(null)) })
    }
    Spacer(Modifier.size(6.dp))
    // The empty check uses the full `routes` list, so an empty `shown` with a non-empty `routes`
    // just draws no rows.
    if (routes.isEmpty()) {
        Text(RemoteConfig.meRoutesEmpty, color = AppColors.sub, style = WtType.caption)
    } else {
        // Saved rows open through `onOpen`, and imported rows open their detail by summary id;
        // delete taps only record the item as pending.
        shown.forEach { item ->
            when (item) {
                is MyRouteItem.Saved -> SavedRouteRow(
                    item.route,
                    { onOpen(item.route) },
                    { pendingDelete.value = item.route },
                )
                is MyRouteItem.Imported -> OffroadImportRow(
                    item.summary,
                    { OffroadLayer.open(OffroadLayer.Target.ImportDetail(item.summary.id)) },
                    { pendingImportDelete.value = item.summary },
                )
            }
        }
        // `canExpand` comes from the caller; without it, no toggle bar is drawn.
        if (canExpand) {
            HorizontalDivider(thickness = 0.5.dp, color = AppColors.line)
            // The whole bar, at least 44dp tall, is the tap target, and each tap flips `expanded`.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clickable { expanded.value = !expanded.value },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label counts every route, not only the shown ones: with 12 routes, the
                // collapsed bar reads "展开全部 12 条".
                Text(
                    if (expanded.value) "收起" else "展开全部 ${routes.size} 条",
                    color = AppColors.brand,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.size(2.dp))
                // The arrow follows the expanded state, and the text beside it already carries the
                // meaning, so it has no content description.
                Icon(
                    if (expanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AppColors.brand,
                )
            }
        }
    }
}
