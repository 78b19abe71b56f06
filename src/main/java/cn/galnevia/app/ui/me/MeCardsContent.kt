/*
 * Stacks the Me screen's cards into the caller's column in a fixed order: rider stats, a
 * membership entry, quick icons, saved routes and the garage. Callbacks pass straight through to
 * each card. The one exception is vehicle picking: the stats card and the garage both trigger it
 * by setting the caller-owned pickingVehicle state to true. The membership entry changes its
 * title, colors and trailing chip based on isPaid.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Membership
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.SavedRoute
import cn.galnevia.app.data.UserProfile
import cn.galnevia.app.ui.common.EntryRow
import cn.galnevia.app.ui.theme.AppColors

/* 半屏阅读指南：主体是把各个分区卡拼成同一列。 */
// Composable 函数（MeCardsContent），用于界面 UI 渲染。
@Composable
internal fun ColumnScope.MeCardsContent(
    model: RiderCardModel,
    onFootprint: () -> Unit,
    onAchievements: () -> Unit,
    pickingVehicle: MutableState<Boolean>,
    onFindRoute: () -> Unit,
    isPaid: Boolean,
    membership: Membership,
    onMembership: () -> Unit,
    onTripLog: () -> Unit,
    onFavorites: () -> Unit,
    onOfflineMap: () -> Unit,
    onOpenRoute: (SavedRoute) -> Unit,
    profile: UserProfile,
    onProfile: () -> Unit
) {
    RiderCardStats(
        stats = model,
        onOpenFp = onFootprint,
        onOpenAch = onAchievements,
        onMyVehicle = { pickingVehicle.value = true },
        onFindRoute = onFindRoute
    )
    // When paid, the title appends membership.label, the background is brand at 8% alpha and the
    // icon uses warn. Otherwise the title is 开通会员 with the plain card color and a brand icon.
    EntryRow(
        icon = Icons.Filled.WorkspacePremium,
        title = if (isPaid) "会员中心 · ${membership.label}" else "开通会员",
        subtitle = RemoteConfig.memberSummary,
        containerColor = if (isPaid) AppColors.brand.copy(alpha = 0.08f) else AppColors.card,
        iconTint = if (isPaid) AppColors.warn else AppColors.brand,
        trailing = if (!isPaid) ({
            // The upgrade chip appears only for unpaid users, and it calls the same onMembership
            // handler as the row itself.
            AssistChip(
                onClick = onMembership,
                label = { Text("升级", fontSize = 12.sp) },
                colors = AssistChipDefaults.assistChipColors(
                    containerColor = AppColors.brand,
                    labelColor = Color.White
                )
            )
        }) else null,
        onClick = onMembership
    )
    // Arguments are positional, so their order must match QuickIcons' parameter order.
    QuickIcons(isPaid, onTripLog, onFavorites, onOfflineMap)
    MyRoutes(onOpenRoute)
    Garage(profile, onEditVehicles = onProfile) { pickingVehicle.value = true }
}
