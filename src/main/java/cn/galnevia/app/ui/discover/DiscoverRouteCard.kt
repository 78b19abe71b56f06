/*
 * Renders one route summary as a tappable card for the discover list. A 104dp square cover sits on
 * the left. The right side holds a title, a metrics line, an optional replication and distance
 * line, and a row of tag chips pinned to the bottom. DiscoverCardCopy turns the RouteSummary
 * fields into these strings and DiscoverCardTag values, and DiscoverTagChip draws each tag. The
 * cover always draws a path thumbnail and lays the cover image over it when a URL resolves.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.ui.components.RoutePathThumb
import cn.galnevia.app.ui.theme.AppColors

import coil.compose.AsyncImage

@Composable
fun DiscoverRouteCard(
    r: RouteSummary,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
) {
    // Clipping before combinedClickable keeps the press ripple inside the rounded corners, since
    // the Surface shape only shapes the background. The long-press label is what accessibility
    // services announce for the onLongClick action.
    androidx.compose.material3.Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 124.dp)
            .clip(RoundedCornerShape(14.dp))
            .combinedClickable(onLongClickLabel = "举报或拉黑", onLongClick = onLongClick, onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = AppColors.card,
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            DiscoverRouteCover(r)
            Spacer(Modifier.width(11.dp))
            // The 104dp minimum equals the cover size. With the Row's 10dp padding on top and
            // bottom, 104 + 20 gives the card's 124dp minimum height.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 104.dp),
            ) {
                // The 26dp bottom padding keeps space free for the tag row overlaid at
                // BottomStart. At default font scale a chip is about 14 + 8 = 22dp tall, so the
                // text lines stay clear of the chips.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 26.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // Long titles stop at two lines with an ellipsis, which can push the later
                    // lines down within the padded column.
                    Text(
                        r.title,
                        fontSize = 15.sp,
                        lineHeight = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = AppColors.ink,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        DiscoverCardCopy.metrics(r.distanceM, r.durationS, r.regionName),
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        color = AppColors.sub,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    ThirdLine(r)
                }
                // This Row is a sibling of the Column inside the Box, so it overlays the Column's
                // reserved bottom padding rather than following its spacing.
                Row(
                    modifier = Modifier.align(Alignment.BottomStart),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The arguments are positional, so their order must match the tags signature.
                    // The chips appear left to right in the order of the returned list.
                    DiscoverCardCopy.tags(
                        r.difficulty.label,
                        r.authorIsSystem,
                        r.curvy,
                        r.surface,
                        r.tags,
                        r.awaitingFirstRide,
                    ).forEach { DiscoverTagChip(it) }
                }
            }
        }
    }
}

// Replication count and distance line; shown only when at least one part is present.
@Composable
private fun ThirdLine(summary: RouteSummary) {
    val social = DiscoverCardCopy.replicate(summary.replicateCount)
    val away = DiscoverCardCopy.away(summary.nearKm)
    // Returning before any Text is emitted means the Column gets no empty line and no extra 3dp
    // spacedBy gap.
    if (social == null && away == null) return
    Text(
        buildAnnotatedString {
            if (social != null) {
                withStyle(SpanStyle(color = AppColors.brand, fontWeight = FontWeight.SemiBold)) {
                    append(social)
                }
            }
            // The separator appears only when both parts exist. For example, "a" and "b" render as
            // "a · b", while a single part renders alone with no dot.
            if (social != null && away != null) {
                withStyle(SpanStyle(color = AppColors.sub)) { append(" · ") }
            }
            if (away != null) {
                withStyle(SpanStyle(color = AppColors.ink)) { append(away) }
            }
        },
        fontSize = 12.sp,
        lineHeight = 16.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun DiscoverTagChip(tag: DiscoverCardTag) {
    // Filled tags get a solid background with card-colored text. All other styles get a 10% alpha
    // tint with text in the full color. Only the Surface style uses warnDeep, and every other
    // style uses brand.
    val strong = tag.style == DiscoverCardTag.Style.Filled
    val color = if (tag.style == DiscoverCardTag.Style.Surface) AppColors.warnDeep else AppColors.brand
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (strong) color else color.copy(alpha = 0.10f))
            .padding(horizontal = 7.dp, vertical = 4.dp),
    ) {
        Text(
            tag.text,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (strong) AppColors.card else color,
            maxLines = 1,
            softWrap = false,
        )
    }
}

@Composable
private fun DiscoverRouteCover(summary: RouteSummary) {
    Box(
        modifier = Modifier
            .size(104.dp)
            .clip(RoundedCornerShape(10.dp)),
    ) {
        // takeIf yields null when showsOutline is false, so the thumbnail falls back to
        // thumbPolyline, with null replaced by an empty string.
        val outline = summary.outline.takeIf { summary.showsOutline }
        if (outline != null) {
            RoutePathThumb(outline, modifier = Modifier.fillMaxSize(), cornerRadius = 10.dp, strokeWidth = 3.dp)
        } else {
            RoutePathThumb(summary.thumbPolyline.orEmpty(), modifier = Modifier.fillMaxSize(), cornerRadius = 10.dp, strokeWidth = 3.dp)
        }
        // AsyncImage is placed after the thumbnail in the Box, so it draws on top and, with Crop,
        // fills the whole square. When absoluteUrl returns null, or before the image paints, the
        // path thumbnail underneath stays visible.
        Api.absoluteUrl(summary.coverUrl)?.let { coverUrl ->
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
