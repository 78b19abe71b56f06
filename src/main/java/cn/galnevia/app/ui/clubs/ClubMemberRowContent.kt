/*
 * Lays out one club member entry inside a FlowRow. The first flow item is a row holding the
 * nickname, the level badge, an owner chip for the owner and the membership badge. The vehicle
 * name follows as a separate flow item, so it can move to the next line when space runs out.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.ui.common.LevelBadge
import cn.galnevia.app.ui.common.MemberBadge
import cn.galnevia.app.ui.theme.AppColors

@Composable
internal fun FlowRowScope.ClubMemberRowContent(member: ClubMember) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        modifier = Modifier.align(Alignment.CenterVertically),
    ) {
        // The weight uses fill = false, so the nickname can shrink and end in an ellipsis when the
        // row is tight, keeping the badges visible. It does not stretch when there is room.
        Text(
            member.nickname,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            color = AppColors.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        LevelBadge(member.level, member.levelTitle)
        if (member.isOwner) ClubChip(text = "会长")
        MemberBadge(member.isMember)
    }
    // A null or empty vehicle name emits no second item, so no blank text takes up space in the
    // flow.
    member.vehicleName
        ?.takeIf { it.isNotEmpty() }
        ?.let {
            Text(
                it,
                fontSize = 11.sp,
                color = AppColors.sub,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.CenterVertically),
            )
        }
}
