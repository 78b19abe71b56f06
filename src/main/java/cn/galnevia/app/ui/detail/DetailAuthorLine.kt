/*
 * Renders one row with a route's author and its replicate and check-in counters. System authors
 * get a badge and no name. Other authors get an avatar, an @name prefix, and level and member
 * badges.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.ui.common.LevelBadge
import cn.galnevia.app.ui.common.MemberBadge
import cn.galnevia.app.ui.common.RemoteAvatar
import cn.galnevia.app.ui.common.SystemAuthorBadge
import cn.galnevia.app.ui.theme.AppColors

@Composable
internal fun DetailAuthorLine(
    detail: RouteDetail,
    replicate: MutableIntState,
    checkin: MutableIntState,
    tap: Modifier,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = tap,
    ) {
        // A system author shows only this badge, and the prefix below is empty, so the text starts
        // directly with the counters.
        if (detail.authorIsSystem) SystemAuthorBadge(false)
        else RemoteAvatar(avatarUrl = detail.authorAvatarUrl, name = detail.authorName, size = 22)
        val authorPrefix = if (detail.authorIsSystem) "" else "@${detail.authorName} \u00b7 "
        Text(
            "$authorPrefix\u590d\u523b ${replicate.intValue} \u00b7 \u6253\u5361 ${checkin.intValue}",
            color = AppColors.sub,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        // Level and member badges are added only for non-system authors.
        if (!detail.authorIsSystem) {
            LevelBadge(detail.authorLevel, detail.authorLevelTitle, false)
            MemberBadge(visible = detail.authorIsMember, compact = false)
        }
    }
}
