/*
 * Shows a route poster as a share preview and records that same drawing into a graphics layer, so
 * the shared bitmap matches what is on screen. It offers a share link and system/WeChat share
 * actions. RouteShareContent hosts the card and hands ShareActions a suspend lambda that converts
 * the layer to a bitmap. That bitmap can only reflect what the layer last recorded, so the card
 * must have drawn at least once before the render lambda runs. routeShareLink builds the link text
 * from the route and the stored invite code. RouteShareHarness feeds sample data into a preview.
 */
package cn.galnevia.app.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RoadClass
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.RouteSegment
import cn.galnevia.app.data.TravelMode
import cn.galnevia.app.ui.common.Chip
import cn.galnevia.app.ui.components.RoutePathThumb
import cn.galnevia.app.ui.theme.AppColors

/**
 * 路线分享海报预览(可嵌入任意容器)。不带 Scaffold/TopAppBar。
 * 预览海报 + 底部分享操作(系统分享 + 微信直达海报图)。
 * onClose 非空时交给 ShareActions 作为关闭操作。
 */
@Composable
fun RouteShareContent(
    detail: RouteDetail,
    showWeChat: Boolean = WeChatShare.isInstalled(),
    onClose: (() -> Unit)? = null,
) {
    // 截图目标 = 海报卡区域(不含按钮),离屏录制再出位图(微信直达发送海报图)。
    val shareLayer = rememberGraphicsLayer()
    // The raw density factor is passed to the bitmap conversion and also keys the remembered
    // lambda, so a density change rebuilds it.
    val density = LocalDensity.current.density
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // 预览 = 真正要截的海报卡,绘制时同时录进图层。
        Column(
            Modifier.drawWithContent {
                // Recording alone only captures the card's draw commands into shareLayer without
                // putting them on screen. The next line paints the recorded layer, so without it
                // the preview would be blank, and the preview and the shared image always come
                // from one drawing.
                shareLayer.record { this@drawWithContent.drawContent() }
                drawLayer(shareLayer)
            },
        ) { ShareCardFontLock { RouteShareCard(detail) } }

        // 分享链接
        val link = routeShareLink(detail)
        // Remembering keeps one lambda instance across recompositions until the layer or density
        // changes, instead of passing ShareActions a new lambda each time.
        val toBitmap = remember(shareLayer, density) {
            suspend { shareLayer.toShareBitmap(density) }
        }
        // A null onClose becomes a no-op lambda, so finishing a system share does nothing extra.
        ShareActions(
            link = link,
            // 微信直达海报图:离屏截图。
            render = toBitmap,
            system = SystemShare(
                fileStem = "route",
                title = "野径 · ${detail.title}",
                text = "野径 · 摩旅路线复刻社区",
                chooserTitle = "分享路线",
            ),
            weChatDirect = showWeChat,
            onSystemDone = onClose ?: {},
        )
        // 底部留白
        Spacer(Modifier.size(4.dp))
    }
}

/**
 * 路线分享链接:落地页 /r/:id,分享者邀请码拼 `?i=` 透传。
 */
fun routeShareLink(detail: RouteDetail): ShareLink {
    // The invite code is read on every call and inserted into the query as is. For id "r_demo" the
    // path ends in /r/r_demo?i= followed by the code.
    val code = ProfileStore.inviteCode
    return ShareLink(
        url = "https://share-link.example/r/${detail.id}?i=$code",
        title = ShareLink.clipTitle(detail.title),
        desc = "${Fmt.km(detail.distanceM)} · ${Fmt.duration(detail.durationS)}" +
            (detail.routeNo?.let { " · 路线号 $it" } ?: "") + " · 野径摩旅路线,点开看路线图",
    )
}

/**
 * Only national and expressway segments are counted. In the harness data there is one of each,
 * giving the chips "地面×1" and "高速×1". Segments of any other class add no chip.
 */
@Composable
private fun RouteShareCard(detail: RouteDetail) {
    val national = detail.segments.count { it.roadClass == RoadClass.national }
    val express = detail.segments.count { it.roadClass == RoadClass.expressway }
    // The fixed 340dp width keeps the poster's size independent of the hosting container. Clipping
    // before the background makes the white fill follow the rounded corners.
    Column(
        Modifier
            .width(340.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White),
    ) {
        // 品牌条(深渐变)
        Row(
            Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(AppColors.brand, AppColors.brandDark)))
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "野径 GalneVia",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            // The weighted spacer takes all spare width, pushing the second label to the right
            // edge of the brand bar.
            Spacer(Modifier.weight(1f))
            Text(
                "摩旅路线",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 14.sp,
            )
        }

        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // 标题 + 热度信息
            Text(
                detail.title,
                color = AppColors.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The region row is omitted for an empty name, and the replicate line is omitted
                // for counts of zero or below, so this row can end up empty.
                if (detail.regionName.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        Icon(Icons.Filled.Place, null, Modifier.size(13.dp), tint = AppColors.brand)
                        Text(detail.regionName, color = AppColors.brand, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                }
                if (detail.replicateCount > 0) Text("已被复刻 ${detail.replicateCount} 次", color = AppColors.sub, fontSize = 12.sp)
            }
            Text(
                "${Fmt.km(detail.distanceM)} · ${Fmt.duration(detail.durationS)} · ${detail.difficulty.label} · 摩托",
                color = AppColors.sub,
                fontSize = 14.sp,
            )
            // 路况 + 标签
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (national > 0) Chip("地面×$national", AppColors.roadNational, filled = true)
                if (express > 0) Chip("高速×$express", AppColors.roadExpress, filled = true)
                // At most two tags are shown, and fewer if the list is shorter.
                detail.tags.take(2).forEach { Chip(it) }
            }
            // 路线大图:有 outline 时画 outline,否则按 seq 顺序画 segments。
            if (detail.showsOutline) {
                // If showsOutline is true but outline is null, no image is drawn, and segments are
                // not used as a fallback.
                detail.outline?.let {
                    RoutePathThumb(
                        it,
                        Modifier.fillMaxWidth().height(150.dp),
                        cornerRadius = 12.dp,
                        strokeWidth = 3.dp,
                    )
                }
            } else if (detail.segments.isNotEmpty()) {
                // Segments are sorted by seq, so the drawn path follows seq order regardless of
                // list order.
                RoutePathThumb(
                    detail.segments.sortedBy { it.seq },
                    Modifier.fillMaxWidth().height(150.dp),
                    cornerRadius = 12.dp,
                    strokeWidth = 3.dp,
                )
            }
            // 底部引导语
            ShareCardFooter(if (detail.isOffroadSurface()) "用野径导航到入口" else "用野径一键复刻这条路")
        }
    }
}

@Preview(showBackground = true)
@Composable
fun RouteShareHarness() {
    // The sample values are consistent: segment distances 86000+32400 equal 118400 m, and segment
    // durations 9000+3300 equal 12300 s.
    val d = RouteDetail(
        id = "r_demo",
        title = "临安环线 · 太湖源一线",
        travelMode = TravelMode.moto,
        distanceM = 118400,
        durationS = 12300,
        difficulty = Difficulty.medium,
        tags = listOf("弯道", "风景"),
        regionName = "杭州市临安区",
        replicateCount = 37,
        segments = listOf(
            RouteSegment(0, RoadClass.national, 86000, 9000),
            RouteSegment(1, RoadClass.expressway, 32400, 3300),
        ),
    )
    Column(Modifier.fillMaxSize().background(AppColors.card)) {
        // Passing true shows the WeChat action in the preview without evaluating the isInstalled
        // default. onClose stays null, so onSystemDone is a no-op.
        RouteShareContent(d, true)
    }
}
