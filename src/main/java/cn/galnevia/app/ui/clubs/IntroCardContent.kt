/*
 * Renders the body of a club intro card: an optional intro heading and text, an optional
 * requirement line, then, when a creator name is present, a row crediting the creator and possibly
 * a separate owner. Padding and the divider adapt to which earlier sections actually rendered.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.ClubCopy
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.clubOther
import cn.galnevia.app.ui.common.LevelBadge
import cn.galnevia.app.ui.me.RiderCardTap
import cn.galnevia.app.ui.theme.AppColors

/**
 * Empty strings count as absent for the intro, creator and owner names, while requirement is
 * absent only when null.
 */
@Composable
internal fun IntroCardContent(
    detail: ClubDetail,
    requirement: String?,
) {
    Column(Modifier.padding(14.dp)) {
        if (detail.card.intro.isNotEmpty()) {
            Text("简介", color = AppColors.sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text(detail.card.intro, color = AppColors.ink, fontSize = 14.sp, lineHeight = 21.sp)
        }
        // The top padding only separates this line from an intro above it. With no intro, it sits
        // directly at the card's inner padding.
        requirement?.let { text ->
            Text(
                text,
                color = AppColors.sub,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = if (detail.card.intro.isNotEmpty()) 8.dp else 0.dp),
            )
        }
        if (detail.creatorName.isNotEmpty()) {
            // The divider is drawn only when something rendered above it, so the card never opens
            // with a bare rule.
            if (detail.card.intro.isNotEmpty() || requirement != null) {
                HorizontalDivider(
                    color = AppColors.line,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An empty level title is passed as null. Avatar, label and badge share the ringed
                // modifier, so the whole group forms one tap target.
                RiderCardTap(other = clubOther(detail.creatorId), levelTitle = detail.creatorLevelTitle.ifEmpty { null }) { ringedModifier ->
                    Row(
                        ringedModifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // When creatorId is null, the seed falls back to the name.
                        ClubBadge(detail.creatorAvatarUrl, detail.creatorName, seed = detail.creatorId ?: detail.creatorName, size = 28.dp)
                        Text(ClubCopy.creator(detail.creatorName), color = AppColors.ink, fontSize = 13.sp, maxLines = 1)
                        if (detail.creatorId != null) {
                            LevelBadge(detail.creatorLevel, detail.creatorLevelTitle)
                        }
                    }
                }
                // The owner is shown only when named and when the name differs from the creator's.
                // These owner items sit outside the tappable creator group.
                if (detail.ownerName.isNotEmpty() && detail.ownerName != detail.creatorName) {
                    Text("·", color = AppColors.sub, fontSize = 13.sp)
                    ClubBadge(detail.ownerAvatarUrl, detail.ownerName, seed = detail.ownerName, size = 28.dp)
                    Text(ClubCopy.owner(detail.ownerName), color = AppColors.sub, fontSize = 13.sp, maxLines = 1)
                }
            }
        }
    }
}
