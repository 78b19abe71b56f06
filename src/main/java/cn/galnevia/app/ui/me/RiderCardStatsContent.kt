/*
 * Draws a rider card's stats panel from a RiderCardModel, and every tap is passed up through the
 * callback parameters. It keeps no state of its own. The content is one column: a tappable row of
 * three figures, a divider, a call-to-action row with its own divider that shows only when
 * model.isNew is true, and a tappable badge row at the bottom.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

/**
 * Recomposes with whatever RiderCardModel the caller passes in. The model's fields decide which
 * buttons and badges appear, and each callback only fires from the row or button it is wired to.
 */
@Composable
internal fun RiderCardStatsContent(
    onFootprint: () -> Unit,
    model: RiderCardModel,
    onAchievements: () -> Unit,
    onAddVehicle: () -> Unit,
    onFindRoute: () -> Unit
) {
    Column(
        Modifier.padding(14.dp)
    ) {
        // Because clickable comes before padding, the 12dp bottom padding is part of the tap area
        // for onFootprint. The semantics block gives screen readers one fixed label for the whole
        // row instead of each cell's text.
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = onFootprint)
                .padding(bottom = 12.dp)
                .semantics {
                    contentDescription = "我的足迹"
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Every StatCell has weight 1f, so the three cells split the row width equally after
            // the two 8dp gaps.
            StatCell(
                RiderCardFormat.km(
                    model.distanceM
                ),
                "km",
                "累计里程",
                Modifier.weight(1f)
            )
            // A null provinces count shows a dash instead of a number, so the cell keeps its
            // layout.
            StatCell(
                model.provinces?.toString() ?: "–",
                "省",
                "点亮省份",
                Modifier.weight(1f)
            )
            StatCell(
                RiderCardFormat.group(
                    model.rides
                ),
                "趟",
                "骑行",
                Modifier.weight(1f)
            )
        }
        // A 1dp full-width divider drawn with the theme's line color.
        Box(
            Modifier.fillMaxWidth()
                .height(1.dp)
                .background(
                    AppColors.line
                )
        )
        if (model.isNew) {
            // When model.vehicleName is null there are two buttons, and both take weight 1f, so
            // each gets half the row width. When a vehicle name exists, the find-route button is
            // the only weighted child and fills the row.
            Row(
                Modifier.fillMaxWidth()
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (model.vehicleName == null) {
                    // clip comes before background and clickable, so both the tint and the press
                    // ripple keep the 12dp rounded corners. heightIn keeps the button at least
                    // 44dp tall even when the text is short.
                    Row(
                        Modifier.weight(1f)
                            .heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(AppColors.brand.copy(alpha = 0.1f))
                            .clickable(onClick = onAddVehicle),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The contentDescription is null because the Text beside it already labels
                        // the button.
                        Icon(
                            imageVector = Icons.Filled.Add,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = AppColors.brand
                        )
                        Spacer(Modifier.size(4.dp))
                        Text(
                            text = "添加爱车",
                            color = AppColors.brand,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                    }
                }
                Row(
                    Modifier.weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(AppColors.brand)
                        .clickable(onClick = onFindRoute),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "找一条路线骑",
                        color = AppColors.card,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = AppColors.card
                    )
                }
            }
            // This second divider appears only with the action row, so non-new riders see a single
            // divider between stats and badges.
            Box(
                Modifier.fillMaxWidth()
                    .height(1.dp)
                    .background(
                        AppColors.line
                    )
            )
        }
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = onAchievements)
                .padding(top = 10.dp)
                .semantics {
                    // The spoken label joins a fixed prefix with model.badgeText, so the visible
                    // summary is also read aloud.
                    contentDescription = "成就勋章," + model.badgeText
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // With no badges, a plain text title fills the left side. Otherwise one BadgeArt is
            // drawn per badge at 42dp, in list order, with no wrapping.
            if (model.badges.isEmpty()) {
                Text(
                    text = "成就勋章",
                    color = AppColors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            } else {
                for (badge: Badge in model.badges) {
                    BadgeArt(
                        badge,
                        42.dp
                    )
                }
            }
            // The weighted Spacer takes up the leftover width and pushes the summary text and
            // arrow to the end of the row.
            Spacer(Modifier.weight(1f))
            // The summary stays on one line and is cut with an ellipsis when the badges leave too
            // little room.
            Text(
                text = model.badgeText,
                color = AppColors.sub,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = AppColors.sub
            )
        }
    }
}
