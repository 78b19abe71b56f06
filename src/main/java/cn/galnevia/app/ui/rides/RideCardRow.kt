/*
 * Shows one row of details about the person who started a ride invite, all read from the
 * RideInvite held by the class. Content applies the caller's modifier (named tap) to the outer
 * Row, so tap handling and sizing come from the caller. The row's items sit 6dp apart and are
 * centred vertically.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.ui.common.LevelBadge
import cn.galnevia.app.ui.common.MemberBadge
import cn.galnevia.app.ui.common.RemoteAvatar
import cn.galnevia.app.ui.common.Chip
import cn.galnevia.app.ui.theme.AppColors

internal class RideCardRow(
    private val invite: RideInvite
) {
    @Composable
    fun Content(tap: Modifier) {
        // 发起人行：头像 → 昵称（可截断） → 等级 → 会员 → 性别。
        Row(tap, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            RemoteAvatar(invite.initiatorAvatarUrl, invite.initiatorNickname, sizeDp = 20)
            // weight(1f, fill = false) lets a long nickname shrink to one ellipsized line so the
            // badges after it stay visible. With fill = false the name does not stretch to fill
            // the row, so short names keep the badges right beside them.
            Text(
                invite.initiatorNickname,
                Modifier.weight(1f, fill = false),
                color = AppColors.sub,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            LevelBadge(invite.initiatorLevel, invite.initiatorLevelTitle)
            MemberBadge(invite.initiatorIsMember)
            // 无性别标签时不显示。
            genderBadge(invite.initiatorGender)?.let { Chip(it, AppColors.brand) }
        }
    }
}
