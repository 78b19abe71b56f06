/*
 * Renders a loaded list of first rides as one card, with a count header and a row per ride, or a
 * hint when the list is empty. The group keeps its own copy of the rows, plus which row's menu,
 * confirm dialog or share sheet is open. Row menu actions go three ways: to the share sheet, to
 * the confirm dialog (and then choose), or straight to choose. choose updates the local rows when
 * offline; otherwise it calls fetchFirstRide and merges the server's answer through
 * FirstRideGroupRules.afterChoice. Failures show as a short line under the card, and rows stay
 * unchanged.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.FirstRide
import cn.galnevia.app.data.FirstRideNameBody
import cn.galnevia.app.data.MyFirstRide
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.ui.common.SectionLabel
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.navi.FirstRideDate
import cn.galnevia.app.ui.share.FirstRideShareSheet
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * The 首骑 group: a count line and one row per first ride, or a hint when there are none.
 * Tapping a row opens its route; each row's ⋯ menu offers the share, make-anonymous and
 * show-name actions. Making a row anonymous asks for confirmation first.
 */
@Composable
fun FirstRideGroup(
    loaded: FirstRidesLoad.Loaded,
    onOpenRoute: (String) -> Unit,
    offline: Boolean = false,
    /** Route id whose ⋯ menu starts open. */
    selectedRouteId: String? = null,
    /** Route id whose make-anonymous confirm dialog starts open. */
    confirmRouteId: String? = null,
) {
    // Keyed on loaded, so when a different loaded value arrives the list resets to its items. Any
    // edits made by choose are dropped at that point.
    var rows by remember(loaded) { mutableStateOf(loaded.items) }
    // A single route id, so at most one row's menu is open at a time; it resets to selectedRouteId
    // whenever loaded changes.
    var menuFor by remember(loaded) { mutableStateOf(selectedRouteId) }
    // Row awaiting the make-anonymous confirm dialog, and the row being shared.
    var confirmFor by remember(loaded) {
        // The id is looked up in loaded.items, not in the edited rows; if no item has that
        // routeId, no dialog opens.
        mutableStateOf(confirmRouteId?.let { id -> loaded.items.firstOrNull { it.routeId == id } })
    }
    // Not keyed on loaded, so an open share sheet and any error message survive a reload.
    var shareFor by remember { mutableStateOf<MyFirstRide?>(null) }
    var groupError by remember { mutableStateOf<String?>(null) }
    // Tied to this composition, so a save still in flight is cancelled when the group leaves the
    // screen.
    val scope = rememberCoroutineScope()

    // The header count never drops below the number of listed rows.
    val totalFirsts = maxOf(loaded.total, rows.size)

    // Applies the name/anonymous choice to one row; offline it only updates the local list.
    fun choose(ride: MyFirstRide, anonymous: Boolean) {
        // Clears the last failure up front, so an old message never sits beside a new attempt.
        groupError = null
        if (offline) {
            // Matches by routeId and passes null as the server result, since nothing was fetched.
            rows = rows.map { if (it.routeId == ride.routeId) FirstRideGroupRules.afterChoice(it, anonymous, null) else it }
            return
        }
        scope.launch {
            try {
                // fr is nullable because fetchFirstRide returns the response's firstRide as is;
                // afterChoice receives it either way.
                val fr = PhoneGate.guarded(false) { fetchFirstRide(ride, anonymous) }
                // Reads rows when the request completes, not when it was launched, so changes made
                // to other rows meanwhile are kept.
                rows = rows.map { if (it.routeId == ride.routeId) FirstRideGroupRules.afterChoice(it, anonymous, fr) else it }
            } catch (e: Exception) { groupError = apiErrMsg(e,"没保存上,请稍后再试。") }
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionLabel(Icons.Filled.SportsScore, "首骑")
        // When there are no rows, the hint replaces the header, so a nonzero loaded.total is not
        // shown.
        if (rows.isEmpty()) {
            Text(
                "标着「等你首骑」的路线,骑完就能申领。",
                fontSize = 13.sp, color = AppColors.sub,
                modifier = Modifier.fillMaxWidth()
                    .background(AppColors.card, RoundedCornerShape(12.dp))
                    .padding(14.dp),
            )
        } else Column(
            modifier = Modifier.fillMaxWidth()
                .background(AppColors.card, RoundedCornerShape(12.dp)),
        ) {
            // totalFirsts is at least rows.size; for example, total 3 with 5 rows prints the line
            // for 5.
            Text(
                FirstRideGroupRules.countLine(totalFirsts),
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = AppColors.brand,
                modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 4.dp),
            )
            // A hairline divider goes before every row except the first. Its 14dp start inset
            // lines it up with the row text.
            rows.forEachIndexed { i, ride ->
                if (i > 0) Box(Modifier.fillMaxWidth().padding(start = 14.dp).height(1.dp).background(
                    AppColors.line.copy(alpha = 0.6f),
                ))
                // menuOpen is derived from menuFor, so opening one row's menu closes any other;
                // closing clears menuFor outright.
                FirstRideRow(
                    row = ride,
                    menuOpen = menuFor == ride.routeId,
                    onMenuOpenChange = { open -> menuFor = if (open) ride.routeId else null },
                    onClick = { onOpenRoute(ride.routeId) },
                    onAction = { action ->
                        menuFor = null
                        when (action) {
                            FirstRideAction.Share -> shareFor = ride
                            // Making a row anonymous only opens the dialog; choose(ride, true)
                            // runs from its confirm button.
                            FirstRideAction.MakeAnonymous -> confirmFor = ride
                            // Showing the name takes effect at once, with no confirmation.
                            FirstRideAction.ShowName -> choose(ride, false)
                        }
                    },
                )
            }
        }
        // Shown under either the card or the empty hint.
        groupError?.let { Text(it, fontSize = 12.sp, color = AppColors.sub) }
    }

    // Confirm before a row is made anonymous.
    confirmFor?.let { ride ->
        AlertDialog(
            onDismissRequest = { confirmFor = null },
            confirmButton = { TextButton({ choose(ride, true); confirmFor = null }) { Text("确认") } },
            dismissButton = { TextButton({ confirmFor = null }) { Text("再想想") } },
            title = { Text("改成匿名?", color = AppColors.ink) },
            text = {
                Text(
                    "之后首骑列表里显示的是系统分配的昵称,不再是你的头像和专属称号——这张卡片不变。" +
                        "「匿名」只是不用你的专属昵称,你的身份我们从不公开。" +
                        "随时能改回显示昵称,单向次数不限。",
                    color = AppColors.sub,
                )
            },
            containerColor = AppColors.bg,
        )
    }

    // Share sheet for the chosen row.
    shareFor?.let { ride ->
        var detail by remember(ride.routeId) { mutableStateOf<RouteDetail?>(null) }
        // Offline skips the detail fetch; otherwise the sheet waits until the fetch settles
        // (a failure leaves the detail null).
        var ready by remember(ride.routeId) { mutableStateOf(offline) }
        // Keyed on the row's routeId, as detail and ready are, so sharing a different row resets
        // both and fetches again.
        LaunchedEffect(ride.routeId) {
            // runCatching turns any failure into a null detail, and the sheet still opens once
            // ready is set.
            if (!offline) detail = runCatching { Api.service.routeDetail(ride.routeId) }.getOrNull()
            ready = true
        }
        // A non-empty dateText is used as is; otherwise date is formatted, with an empty date
        // passed as null.
        if (ready) FirstRideShareSheet(
            routeId = ride.routeId, routeTitle = ride.title,
            dateText = ride.dateText.ifEmpty { FirstRideDate.text(ride.date.ifEmpty { null }) },
            detail = detail,
            onClose = { shareFor = null },
        )
    }
}

/** One 首骑 row: 标题 → 日期 + tag chips, with a ⋯ menu of the row's actions. */
@Composable
private fun FirstRideRow(
    row: MyFirstRide,
    menuOpen: Boolean,
    onMenuOpenChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    onAction: (FirstRideAction) -> Unit,
) {
    // Tapping anywhere on the row opens the route. The ⋯ box has its own clickable, so taps on it
    // open the menu instead.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(start = 14.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width left over, keeping the menu button at the end; a
        // title longer than two lines ends in an ellipsis.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                row.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                color = AppColors.ink, maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Same date fallback as the share sheet: dateText first, then the formatted date.
                Text(
                    row.dateText.ifEmpty { FirstRideDate.text(row.date.ifEmpty { null }) },
                    fontSize = 12.sp, color = AppColors.sub,
                )
                // Only a tag exactly equal to 匿名 gets the muted chip; every other tag gets the
                // brand tint.
                FirstRideGroupRules.tags(row).forEach { tag ->
                    val anon = tag == "匿名"
                    Text(
                        tag, fontSize = 10.sp, fontWeight = FontWeight.Medium,
                        color = if (anon) AppColors.sub else AppColors.brand,
                        modifier = Modifier
                            .background(
                                if (anon) AppColors.line.copy(alpha = 0.6f)
                                else AppColors.brand.copy(alpha = 0.1f),
                                RoundedCornerShape(50),
                            )
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                }
            }
        }
        // Wrapping the button and the menu in one Box anchors the dropdown at the button.
        Box(contentAlignment = Alignment.TopStart) {
            // A 44dp touch target around the 20dp icon.
            Box(
                Modifier.size(44.dp).clickable { onMenuOpenChange(true) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.MoreVert, "更多", Modifier.size(20.dp), tint = AppColors.sub)
            }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { onMenuOpenChange(false) },
                containerColor = AppColors.bg,
            ) {
                // The entries come from FirstRideGroupRules.menu for this row, so the actions on
                // offer vary by row. Each click hands its action up, and the caller closes the
                // menu before acting.
                FirstRideGroupRules.menu(row).forEach { action ->
                    DropdownMenuItem(
                        text = { Text(action.label) },
                        onClick = { onAction(action) },
                    )
                }
            }
        }
    }
}

/** 改成匿名 / 留名:PATCH v1/routes/{id}/first-ride,返回服务端记下的首骑。 */
internal suspend fun fetchFirstRide(ride: MyFirstRide, anonymous: Boolean): FirstRide? =
    Api.service.setFirstRideAnonymous(ride.routeId, FirstRideNameBody(anonymous)).firstRide
