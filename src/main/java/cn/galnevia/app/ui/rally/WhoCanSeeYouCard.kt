/*
 * Renders the "who can see you" notice card and two small helpers it sits beside. It also adapts a
 * state-holder call onto `loadSharing`. `WhoCanSeeYouCard` turns the rally name into a title and
 * passes it to `whoCanSeeYouCardContent` inside a `WtCard`, together with the context flag, member
 * names and deadline text. `Q` stacks a bold question over a smaller answer. `CloudSyncBadge`
 * reads `CloudSync.enabled` when it composes. `loadLocationSharing` passes only the current value
 * of `loadedOnce`, and turns each other `MutableState` into a setter lambda. `loadSharing` writes
 * results back through those lambdas.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.CloudSync
import cn.galnevia.app.data.MyRallySharing
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.theme.AppColors

/**
 * 「谁能看见你」告知卡:开启前([WhoCanSeeYouContext.BeforeOptIn])或共享中([WhoCanSeeYouContext.WhileSharing])。
 * [ride] 为集结标题;[others] 为正在共享的其他成员;[active] 为成员名单是否已知。
 */
@Composable
internal fun WhoCanSeeYouCard(
    ctx: WhoCanSeeYouContext,
    ride: String?,
    others: List<String>,
    expiresHint: String?,
    active: Boolean,
) {
    // A null or blank name falls back to the generic phrase. For example, "  " gives 这次集结, while
    // "西湖" gives 「西湖」. The result is then built into the "only members who joined …" sentence.
    val title = ride?.takeIf { it.isNotBlank() }?.let { "「$it」" } ?: "这次集结"
    WtCard(padding = 14.dp) {
        // Only `WhileSharing` counts as sharing; any other context value is treated as before
        // opt-in.
        whoCanSeeYouCardContent(
            whileSharing = ctx == WhoCanSeeYouContext.WhileSharing,
            membersKnown = active,
            joinedWho = "只有加入$title 的成员。",
            memberNames = others,
            deadlineText = expiresHint,
        )
    }
}

/** 告知卡里的一问一答。 */
@Composable
internal fun Q(question: String, answer: String) {
    Column {
        Text(question, color = AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(answer, color = AppColors.sub, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

/** 云端同步行的状态标:已开启 / 未开启。 */
@Composable
internal fun CloudSyncBadge() {
    // One flag picks the label, the text colour and the tint behind it. The background uses that
    // colour at 15% alpha, so both states share the same pill shape.
    val on = CloudSync.enabled
    Text(
        if (on) "已开启" else "未开启",
        color = if (on) AppColors.brand else AppColors.sub,
        fontSize = 12.sp,
        modifier = Modifier
            .background((if (on) AppColors.brand else AppColors.line).copy(alpha = 0.15f), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** [loadSharing] 写进状态容器的写法。 */
internal suspend fun loadLocationSharing(
    cannedLoadFails: Boolean,
    useCanned: Boolean,
    loadedOnce: MutableState<Boolean>,
    failed: MutableState<ApiFailure?>,
    needLogin: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    sharing: MutableState<MyRallySharing?>,
) = loadSharing(
    cannedLoadFails, useCanned, loadedOnce.value,
    { failed.value = it }, { needLogin.value = it }, { loading.value = it }, { sharing.value = it },
)
