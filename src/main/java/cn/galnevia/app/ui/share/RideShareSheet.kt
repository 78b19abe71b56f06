/*
 * Builds the ride-invite share sheet: a fixed-width invite card, plus share actions that send
 * either a link or an image of that card. RideShareContent draws RideShareCard inside a column
 * whose drawWithContent records its drawing into a graphics layer. It then hands ShareActions a
 * suspend lambda that turns that layer into a bitmap, so the shared image is the card as drawn on
 * screen. shareDesc and shareTime format the link text and the card time through Fmt, and
 * ShareInfoRow lays out the labelled detail rows. RideShareHarness shows the sheet with sample
 * data and the WeChat action forced on.
 */
package cn.galnevia.app.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.ui.common.Chip
import cn.galnevia.app.ui.theme.AppColors

/**
 * The showWeChat default runs an install check on each call that omits it; a null onDismiss
 * becomes a no-op for onSystemDone.
 */
@Composable
fun RideShareContent(ride: RideInvite, showWeChat: Boolean = WeChatShare.isInstalled(), onDismiss: (() -> Unit)? = null) {
    // The layer is remembered, so the same layer outlives recompositions; density goes with it
    // into the bitmap conversion.
    val density = LocalDensity.current.density
    val capture = rememberGraphicsLayer()
    // The link carries the ride id plus the current user's invite code, read from ProfileStore
    // during composition.
    val url = "https://ridehub.example/ride/${ride.id}?i=${ProfileStore.inviteCode}"
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier.drawWithContent {
                // The card reaches the screen only through the layer, so on-screen pixels and
                // recorded content always match; dropping drawLayer would leave the card blank.
                capture.record { this@drawWithContent.drawContent() }
                drawLayer(capture)
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) { ShareCardFontLock { RideShareCard(ride) } }
        // Keyed on capture and density so the lambda is rebuilt only when those change; no bitmap
        // is made until ShareActions invokes it.
        val toBitmap = remember(capture, density) { suspend { capture.toShareBitmap(density) } }
        ShareActions(
            link = ShareLink(
                url = url,
                title = ShareLink.clipTitle(ride.title),
                desc = shareDesc(ride),
            ),
            render = toBitmap,
            system = SystemShare(
                fileStem = "ride",
                text = "野径 · ${ride.title}",
                title = "野径 · 一起摩旅约起",
                chooserTitle = "分享约伴",
            ),
            weChatDirect = showWeChat,
            onSystemDone = onDismiss ?: {}
        )
        Spacer(Modifier.size(4.dp))
    }
}

private fun shareDesc(ride: RideInvite): String {
    // A null meetTime, or a null from the formatter, leaves the time out of the description.
    val timeLabel = ride.meetTime?.let(Fmt::dayTimeCnOrNull)
    // Long meet points are cut by UTF-16 length: a 20-char point becomes its first 18 chars plus
    // "…", while an 18-char point is kept whole.
    val meet = if (ride.meetPoint.length > 18) ride.meetPoint.take(18) + "…" else ride.meetPoint
    // listOfNotNull drops the missing parts; with no time and an empty meet point, only the
    // closing slogan remains.
    return listOfNotNull(timeLabel, meet.ifEmpty { null }?.let { "集合点 $it" }, "野径约伴,点开报名同行")
        .joinToString(" · ")
}

/**
 * orEmpty turns a null from the formatter into empty text rather than the string "null".
 */
private fun shareTime(iso: String): String = Fmt.dayTimeCnWeek(iso).orEmpty()

/** 约伴分享卡片：品牌色标题栏 + 标题/时间 + 集合点/目的地/路线 + 人数与发起人 + 页脚. */
@Composable
fun RideShareCard(ride: RideInvite) {
    // Only the two exact values get a symbol; anything else, including null, shows nothing.
    val gender = when (ride.initiatorGender) {
        "male" -> "♂"
        "female" -> "♀"
        else -> ""
    }
    // The fixed 340dp width keeps the card the same size on every screen.
    Column(
        modifier = Modifier.width(340.dp).clip(RoundedCornerShape(20.dp)).background(Color.White)
    ) {
        // 标题栏 · 品牌色渐变
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(AppColors.brand, AppColors.brandDark)))
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("野径 GalneVia", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("约伴同行", color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
        }
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(ride.title, color = AppColors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            ride.meetTime?.let { iso ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(Icons.Filled.AccessTime, null, modifier = Modifier.size(18.dp), tint = AppColors.brand)
                    Text(shareTime(iso), color = AppColors.brand, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            // 关键信息区
            Column(
                modifier = Modifier.fillMaxWidth().background(AppColors.bg, RoundedCornerShape(12.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                ShareInfoRow(Icons.Filled.Place, "集合点", ride.meetPoint)
                // Destination and route rows are omitted when null or empty, while the meet-point
                // row is always drawn, even if empty.
                ride.endPoint?.takeIf { it.isNotEmpty() }?.let { ShareInfoRow(Icons.Filled.Flag, "目的地", it) }
                ride.routeTitle?.takeIf { it.isNotEmpty() }?.let { ShareInfoRow(Icons.Filled.Route, "路线", it) }
            }
            // 人数 + 发起人
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Capacity 0 or below means no limit: 4 interested with capacity 8 gives "已报 4/8",
                // with capacity 0 gives "已报 4 · 不限员".
                val cap = if (ride.capacity > 0) "已报 ${ride.interestedCount}/${ride.capacity}" else "已报 ${ride.interestedCount} · 不限员"
                Chip(cap, AppColors.brand, true)
                // The gender symbol is appended after a space only when one was resolved above.
                Chip("发起 ${ride.initiatorNickname}${if (gender.isNotEmpty()) " $gender" else ""}")
            }
            ShareCardFooter("用野径一起报名同行")
        }
    }
}

@Composable
private fun ShareInfoRow(vector: androidx.compose.ui.graphics.vector.ImageVector, label: String, value: String) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(vector, null, modifier = Modifier.size(18.dp), tint = AppColors.brand)
        // A fixed 45dp label column lines up values across rows; the value takes the remaining
        // width via weight.
        Text(label, color = AppColors.sub, fontSize = 14.sp, modifier = Modifier.width(45.dp))
        Text(value, color = AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
    }
}

/** 调试入口 */
@Composable
fun RideShareHarness() {
    val r = RideInvite(
        id = "s1", title = "周末跑山 · 太湖源一线", initiatorNickname = "老张",
        initiatorGender = "male", meetPoint = "杭州市临安区太湖源镇指南村",
        endPoint = "宣城市绩溪县伏岭镇永来村", meetTime = "2026-09-27T07:30:00+08:00",
        capacity = 8, routeId = "route-1", routeTitle = "临安环线 118km", interestedCount = 4
    )
    Column(modifier = Modifier.fillMaxSize().background(AppColors.card), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // showWeChat = true skips the install check so the WeChat action is always visible here.
        RideShareContent(r, showWeChat = true)
    }
}
