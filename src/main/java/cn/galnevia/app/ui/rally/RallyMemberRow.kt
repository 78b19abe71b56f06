/*
 * Builds the roster row for one rally member, along with the text, chip and sort helpers behind
 * it. RallyMemberRow passes its flags to StatusDot, rosterStatusText, rosterBehindText and marks,
 * and each helper decides on its own what to show. A null from the text helpers means nothing is
 * drawn, and positionHidden removes the lag text and meet-phase chips. rallySorted orders members
 * by rallyRank, then by rounded lag (largest first, missing counts as 0), then by report age
 * (missing goes last), then by nickname.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.keepsPin
import cn.galnevia.app.data.stateLabel
import cn.galnevia.app.data.stateLabelWith
import cn.galnevia.app.ui.common.Chip
import cn.galnevia.app.ui.common.LevelBadge
import cn.galnevia.app.ui.common.MemberBadge
import cn.galnevia.app.ui.common.RemoteAvatar
import cn.galnevia.app.ui.theme.AppColors

/**
 * 车队一个成员的一行：头像、名字、徽章、状态、落后、页签，以及可选的尾部内容。
 */
@Composable
fun RallyMemberRow(
    member: RallyMember,
    isMe: Boolean,
    awaitingFix: Boolean = false,
    agoSec: Int? = null,
    stale: Boolean = false,
    meetPhase: Boolean = false,
    positionHidden: Boolean = false,
    extra: (@Composable () -> Unit)? = null,
) {
    // The trailing extra content sits after the weighted column, so it only takes its own width at
    // the right edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteAvatar(member.avatarUrl, member.nickname, size = 40)
        // weight(1f) gives this column the width left over by the avatar and extra, so long
        // content shrinks here instead of pushing extra off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The name also takes weight(1f), so it is what ellipsizes first and the chips and
                // badges after it stay visible.
                Text(
                    member.nickname.ifEmpty { "野径骑手" },
                    color = AppColors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // 徽章紧跟在名字后面。
                if (member.isInitiator) Chip("发起人", AppColors.brand)
                if (isMe) Chip("我", AppColors.sub)
                LevelBadge(member.level, member.levelTitle)
                MemberBadge(member.isMember)
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                StatusDot(member, awaitingFix, stale, positionHidden)
                // A null result adds no Text at all, so the row spacing does not leave an empty
                // gap.
                rosterStatusText(member, awaitingFix, agoSec, positionHidden)
                    ?.let { Text(it, color = AppColors.sub, fontSize = 13.sp) }
                rosterBehindText(member, positionHidden)
                    ?.let {
                        Text(
                            it,
                            color = AppColors.warn,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
            }
            // meetPhase is forced to false while the position is hidden, so no meet-point distance
            // or arrival chip reveals where the member is.
            val marks = marks(member, meetPhase && !positionHidden)
            // The chip row is left out entirely when there are no marks, which avoids an extra
            // 4.dp gap in the column.
            if (marks.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    marks.forEach { (text, color) -> Chip(text, color) }
                }
            }
        }
        extra?.invoke()
    }
}

/**
 * Branch order matters here: hidden-with-pin and awaiting-fix are checked before the real state,
 * so they override any state colour.
 */
@Composable
private fun StatusDot(
    member: RallyMember,
    awaitingFix: Boolean,
    stale: Boolean,
    positionHidden: Boolean,
) {
    val size = 8.dp
    // 旧快照时整个成员点一起淡掉。
    // offline 的灰点本就是淡的，不再叠一层透明。
    val fade = stale && member.state != "offline"
    // The when sits inside this Box so the stale fade applies to whichever dot is drawn.
    Box(Modifier.alpha(if (fade) 0.45f else 1f)) {
    when {
        // 隐藏位置但仍保留点位的成员画轮廓环。
        positionHidden && member.keepsPin -> HollowDot(AppColors.sub, size)
        // 等待定位时画轮廓点。
        awaitingFix -> HollowDot(AppColors.sub, size)
        member.state == "stopped" -> Dot(AppColors.sub, size)
        // Offline fades itself with the same alpha, which is why the stale fade skips offline and
        // avoids 0.45 × 0.45.
        member.state == "offline" -> Box(Modifier.alpha(0.45f)) { Dot(AppColors.sub, size) }
        member.state == "riding" -> Dot(AppColors.brand, size)
        // 到终点用实心深点，与「骑行中」的亮点区分。
        member.state == "arrived" -> Dot(AppColors.brandDark, size)
        // Lost is the only state drawn as a hollow ring in the danger colour.
        member.state == "lost" -> HollowDot(AppColors.danger, size)
        member.state == "off_route" -> Dot(AppColors.warn, size)
        else -> HollowDot(AppColors.line, size)
    }
    }
}

@Composable
private fun Dot(color: Color, size: Dp) {
    Box(Modifier.size(size).background(color, CircleShape))
}

@Composable
private fun HollowDot(color: Color, size: Dp) {
    // An outline with a 1.5.dp stroke, unlike Dot, which fills the whole circle.
    Box(Modifier.size(size).border(1.5.dp, color, CircleShape))
}

/**
 * 状态文案；有上报时间时附上「多久前」。
 */
fun rosterStatusText(
    m: RallyMember,
    awaitingFix: Boolean = false,
    agoSec: Int? = null,
    positionHidden: Boolean = false,
): String? {
    // 隐藏位置时，保留点位的成员不显示状态文案。
    if (positionHidden) return if (m.keepsPin) null else m.stateLabel
    // This check runs after positionHidden, so a hidden position wins over awaiting fix. The
    // agoSec argument is preferred over member.updatedAgoSec, and a riding member with sec = 200
    // gets "label · 3 分钟前".
    if (awaitingFix) return "等待定位"
    // 不保留点位的状态没有「X分钟前」可读，直接给状态本身。
    if (!m.keepsPin) return m.stateLabel
    // 没有上报时间时只给状态本身。
    val sec = agoSec ?: m.updatedAgoSec ?: return m.stateLabel
    // 掉线的文案本身已带时间，不再追加「X分钟前」。
    return if (m.state == "lost") m.stateLabelWith(sec)
    else "${m.stateLabelWith(sec)} · ${agoText(sec)}"
}

/**
 * 「20 秒前」「3 分钟前」「2 小时前」这类相对时间；不足 10 秒为「刚刚」。
 */
fun agoText(seconds: Int): String {
    // Negative ages are clamped to 0 and so show as "刚刚".
    val s = seconds.coerceAtLeast(0)
    return when {
        s < 10 -> "刚刚"
        s < 60 -> "$s 秒前"
        // Integer division truncates, so 119 gives "1 分钟前" and 3599 gives "59 分钟前".
        s < 3_600 -> "${s / 60} 分钟前"
        s < 86_400 -> "${s / 3_600} 小时前"
        else -> "${s / 86_400} 天前"
    }
}

/**
 * 落后多少分钟。behindMin 不足 1 分钟时不出现。
 */
fun rosterBehindText(
    m: RallyMember,
    positionHidden: Boolean = false,
): String? {
    // behind must be exactly true, so a null behind counts as not behind.
    if (positionHidden || m.behind != true) return null
    val min = m.behindMin ?: return null
    // Values under 1 are dropped even though rounding would show 0.6 as 1.
    if (min < 1) return null
    // Rounds to the nearest minute, so 2.5 shows as "落后 3 分钟".
    return "落后 ${Math.round(min)} 分钟"
}

/**
 * 状态页签：文字与颜色。
 */
private fun marks(m: RallyMember, meetPhase: Boolean = false): List<Pair<String, Color>> = buildList {
    // Appended chips keep their order, and later insertions at index 0 push them right.
    if (m.coarse) add("大致位置" to AppColors.sub)
    // 共享中、保留点位但没有坐标、只有进度的成员。
    if (m.sharing && m.keepsPin && m.lat == null && m.progressKm != null) {
        add("只共享进度" to AppColors.sub)
    }
    // 集合阶段：已到集合点，或显示到集合点的距离。
    if (meetPhase && m.arrivedAtMeet) add(0, "已到集合点" to AppColors.brand)
    else if (meetPhase && m.keepsPin) m.distToMeetKm?.let {
        // Whichever meet chip applies, it is inserted at the front, ahead of the coarse and
        // progress-only chips.
        add(0, RallyCopy.meetDistance(it, m.coarse) to AppColors.ink)
    }
    // This is inserted at index 0 last, so a help request always comes first, e.g. [请求帮助, meet
    // distance, 大致位置, 电量 15%].
    if (m.needsHelp == true) add(0, "请求帮助" to AppColors.danger)
    // The threshold is inclusive: 20 shows a battery chip and 21 does not. The battery chip is
    // always appended at the end.
    m.batteryPct?.takeIf { it <= 20 }?.let { add("电量 $it%" to AppColors.warn) }
}

/**
 * 排序档位：自己 → 掉线 → 离线 → 偏离 → 明显落后 → 骑行中/停下 → 已到终点 → 其他。
 */
private fun rallyRank(meUserId: String, m: RallyMember): Int = when {
    // Your own row ranks 0 whatever its state, so it always sorts to the top.
    m.userId == meUserId -> 0
    m.state == "lost" -> 1
    m.state == "offline" -> 2
    m.state == "off_route" -> 3
    (m.state == "riding" || m.state == "stopped") && m.behind == true -> 4
    // Riding or stopped members that are behind are caught by the check above at rank 4, so only
    // those not behind reach rank 5.
    m.state == "riding" || m.state == "stopped" -> 5
    m.state == "arrived" -> 6
    else -> 7
}

/**
 * 按档位排序；同档内落后越多越靠前，再按最近上报时间从新到旧（没有上报时间的垫底），最后按昵称。
 */
fun List<RallyMember>.rallySorted(meUserId: String): List<RallyMember> =
    sortedWith(
        compareBy<RallyMember> { rallyRank(meUserId, it) }
            .thenByDescending { it.behindMin?.let { b -> Math.round(b) } ?: 0L }
            .thenBy { it.updatedAgoSec ?: Int.MAX_VALUE }
            .thenBy { it.nickname },
    )
