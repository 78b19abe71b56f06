/*
 * Builds the "first ride" share screen: a fixed-width card showing the route title, date, optional
 * distance and a path thumbnail, plus the share actions below it. While the card draws, it is
 * recorded into a graphics layer. ShareActions receives a suspend renderer that turns that layer
 * into a bitmap, so an image exists only after the card has been drawn at least once. The share
 * link reuses the route link when a RouteDetail is available; otherwise it is built from the route
 * id and ProfileStore.inviteCode.
 */
package cn.galnevia.app.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.ui.components.RoutePathThumb
import cn.galnevia.app.ui.theme.AppColors

/** 首骑分享：有路线详情时复用路线分享链接，否则按路线 id 拼出带邀请码的链接。 */
fun firstRideShareLink(routeId: String, routeTitle: String, detail: RouteDetail?): ShareLink =
    if (detail != null) routeShareLink(detail)
    else ShareLink(
        url = "https://routes.example/r/$routeId?i=${ProfileStore.inviteCode}",
        title = ShareLink.clipTitle(routeTitle),
        desc = "野径摩旅路线,点开看路线图",
    )

/**
 * Opens the content fully expanded in a modal sheet, and passes onClose down so that finishing a
 * system share also dismisses the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FirstRideShareSheet(
    routeId: String,
    routeTitle: String,
    dateText: String,
    detail: RouteDetail? = null,
    onClose: () -> Unit,
    showLinkChoice: Boolean = WeChatShare.isInstalled(),
) {
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = AppColors.bg) {
        FirstRideShareContent(routeId, routeTitle, dateText, detail, showLinkChoice, onClose)
    }
}

/**
 * Can be used without the sheet: when onClose is null, a finished system share does nothing.
 */
@Composable
fun FirstRideShareContent(
    routeId: String,
    routeTitle: String,
    dateText: String,
    detail: RouteDetail? = null,
    showLinkChoice: Boolean = WeChatShare.isInstalled(),
    onClose: (() -> Unit)? = null,
) {
    // The layer is kept across recompositions, and each draw pass re-records into it, so a capture
    // always reflects the latest drawn card.
    val cardLayer = rememberGraphicsLayer()
    val density = LocalDensity.current.density
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 卡片绘制时同时录进 layer，供分享时截成图片
        Column(Modifier.drawWithContent { cardLayer.record { this@drawWithContent.drawContent() }; drawLayer(cardLayer) }) {
            ShareCardFontLock {
                FirstRideShareCard(routeTitle, dateText, detail)
            }
        }
        // Recomputed on every recomposition. When detail is null, this reads
        // ProfileStore.inviteCode at that moment.
        val link = firstRideShareLink(routeId, routeTitle, detail)
        // Keyed on the layer and density so the renderer is rebuilt when screen density changes.
        // The lambda only reads the layer when ShareActions invokes it.
        val card = remember(cardLayer, density) { suspend { cardLayer.toShareBitmap(density) } }
        ShareActions(
            link = link,
            render = card,
            system = SystemShare("first_ride", "野径 · 首骑", "野径 · 我是《$routeTitle》的首骑", "分享首骑"),
            showLinkChoices = showLinkChoice,
            onSystemDone = onClose ?: {},
        )
        Spacer(Modifier.size(4.dp))
    }
}

// ---- 首骑分享卡片 ----

@Composable
fun FirstRideShareCard(
    routeTitle: String,
    dateText: String,
    detail: RouteDetail?,
) {
    // Distance is shown only for a positive distanceM. With integer division, adding 500 rounds to
    // the nearest kilometre: 12,600 gives 13, 12,400 gives 12.
    val dateLabel = if (detail != null && detail.distanceM > 0) {
        "$dateText · ${(detail.distanceM + 500) / 1000} 公里"
    } else {
        dateText
    }
    // A fixed 340.dp width keeps the shared image the same layout on every screen, independent of
    // the sheet's width.
    Column(
        Modifier
            .width(340.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(AppColors.card),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 品牌渐变条
        Row(
            Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(AppColors.brand, AppColors.brandDark))).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("野径 GalneVia", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = AppColors.onScrim)
            // The weighted spacer takes the leftover width, pushing the icon and label to the
            // right end of the bar.
            Spacer(Modifier.weight(1f))
            Icon(Icons.Filled.SportsScore, null, Modifier.size(18.dp), tint = AppColors.onScrim)
            Spacer(Modifier.width(4.dp))
            Text("首骑", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = AppColors.onScrim)
        }
        // 内容区（标题 + 日期 + 路线轨迹 + 底部标语）
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Capped at three lines so a long title cannot stretch the card without bound.
            Text("我是《$routeTitle》的首骑", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = AppColors.ink, maxLines = 3)
            Text(dateLabel, fontSize = 14.sp, color = AppColors.sub)
            // 路线轨迹缩略图：应显示轮廓时画轮廓，否则按路段顺序画
            if (detail != null) {
                if (detail.showsOutline) {
                    // If showsOutline is true but outline is null, no thumbnail is drawn at all;
                    // there is no fallback to the segments.
                    detail.outline?.let { outline ->
                        RoutePathThumb(outline, Modifier.fillMaxWidth().height(150.dp), cornerRadius = 12.dp, strokeWidth = 3.dp)
                    }
                } else if (detail.segments.isNotEmpty()) {
                    // Segments are drawn in seq order regardless of their list order, and sortedBy
                    // leaves detail.segments itself unchanged.
                    RoutePathThumb(detail.segments.sortedBy { it.seq }, Modifier.fillMaxWidth().height(150.dp), cornerRadius = 12.dp, strokeWidth = 3.dp)
                }
            }
            // The footer is the last child of the content column, so it always sits below the
            // thumbnail, or directly below the date when no thumbnail is drawn.
            ShareCardFooter("用野径一键复刻这条路")
        }
    }
}
