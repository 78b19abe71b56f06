/*
 * Builds the ride-result share screen. A preview card records its own drawing into a graphics
 * layer, toggle rows switch speed and elevation on that preview, and a done/share button pair sits
 * below it. The layout switches between a photo-card panel, a portrait scroll column with pinned
 * buttons, and a landscape two-column row. Sharing turns the last recorded layer into a bitmap. If
 * WeChat is installed it opens the in-app target sheet; otherwise it passes the bitmap straight to
 * the system chooser and finishes.
 */
package cn.galnevia.app.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.ui.common.ButtonPair
import cn.galnevia.app.ui.common.PairButton
import cn.galnevia.app.ui.common.PinnedBottomBar
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.isLandscape
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

// 骑行成绩卡分享内容：预览卡片、开关、操作按钮与分享面板。
@Composable
fun RideCardShareContent(
    data: RideCardData,
    link: ShareLink,
    onDone: () -> Unit,
    wechatInstalled: Boolean = WeChatShare.isInstalled(),
    showSheet: Boolean = false,
    withMax: Boolean = false,
    withElevation: Boolean = false,
    scrollToEnd: Boolean = false,
    args: PhotoPanelArgs? = null,
) {
    // 分享模式：成绩卡 ⇄ 照片卡
    var mode by rememberSaveable {
        // The trip's photo count is read only when args is non-null, otherwise 0 is passed.
        // rememberSaveable keeps the chosen mode across configuration changes such as rotation,
        // while the toggle states below use plain remember and are recreated.
        mutableStateOf(initialShareMode(args, if (args != null) TripPhotoStore.count(args.tripId) else 0))
    }
    val graphicsLayer = rememberGraphicsLayer()
    val density = LocalDensity.current.density
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These keyless remembers read withMax, withElevation and showSheet only on first composition,
    // so later changes to those parameters are ignored.
    var withMaxCoreState by remember { mutableStateOf(withMax) }
    var withElevationRaw by remember { mutableStateOf(withElevation) }
    var sheetVisible by remember { mutableStateOf(showSheet) }
    val withMaxCore = withMaxCoreState
    // Elevation is shown only when the toggle is on and the data has a value. For example, raw
    // true with a null elevation gives false, but the raw flag keeps the switch position.
    val withElevation = withElevationRaw && data.elevation != null
    // 预览卡片按当前开关状态渲染。
    val shown = data.copy(showSpeed = withMaxCore, showElevation = withElevation)
    // 系统分享通道参数。
    val systemShare = SystemShare(
        fileStem = "ride_card",
        title = data.kind.shareText,
        text = data.kind.shareText,
        chooserTitle = "分享图片",
    )
    // Because the lambda is keyed on every captured value, it is rebuilt whenever any of them
    // changes, so it never acts on a stale context, layer or link.
    val shareAction: () -> Unit = remember(wechatInstalled, scope, context, graphicsLayer, density, systemShare, link, onDone) {
        {
            scope.launch {
                // The bitmap comes from whatever cardUi last recorded into graphicsLayer, so it
                // matches the preview as currently toggled.
                val bmp = graphicsLayer.toShareBitmap(density)
                if (wechatInstalled) {
                    // 微信可用：打开应用内分享面板。
                    sheetVisible = true
                } else {
                    // 微信不可用：直接推系统分享面板。
                    sendToSystem(context, bmp, systemShare, link)
                    // On this path onDone runs right after the system share call. On the WeChat
                    // path it waits until the sheet closes.
                    onDone()
                }
            }
        }
    }
    // 横屏且有照片参数时用双列布局：左预览、右开关与按钮。
    val landscape = isLandscape() && args != null
    val scrollState = rememberScrollState()
    // 需要时滚动到底部，使操作按钮可见。
    if (scrollToEnd) {
        // Keying on maxValue re-runs the scroll whenever the content height changes, so the view
        // stays at the bottom as the layout grows.
        LaunchedEffect(scrollState.maxValue) { scrollState.scrollTo(scrollState.maxValue) }
    }
    // 预览卡片，同时录入 graphicsLayer，供生成分享图。
    val cardUi: @Composable () -> Unit = {
        Column(Modifier
            .drawWithContent {
                // Recording captures the card into the layer without painting it, so drawLayer
                // must follow or the on-screen preview would be blank.
                graphicsLayer.record { this@drawWithContent.drawContent() }
                drawLayer(graphicsLayer)
            }) { ShareCardFontLock { RideCard(shown) } }
    }
    // 开关面板。
    val togglesUi: @Composable () -> Unit = {
        WtCard {
            // The raw states are passed, not the derived elevation flag, so a switch that is on
            // survives data without elevation.
            ToggleRows(
                data = data,
                withElevation = withElevationRaw,
                onWithElevation = { withElevationRaw = it },
                withMax = withMaxCoreState,
                onWithMax = { withMaxCoreState = it },
            )
        }
    }
    val actionsUi: @Composable () -> Unit = {
        ButtonPair(
            primary = PairButton("完成", content = { DoneButton(onDone = onDone, landscape = landscape, modifier = it) }),
            secondary = PairButton(
                "分享",
                content = { ShareButton(onShare = shareAction, landscape = landscape, modifier = it) },
            ),
            spacing = 10.dp,
        )
    }
    // 有照片参数时填满整屏，否则仅填满宽度。
    Column(if (args != null) Modifier.fillMaxSize() else Modifier.fillMaxWidth()) {
        // The mode chips appear only with args and without photoOnly. Otherwise the mode stays as
        // initialShareMode set it.
        if (args != null && !args.photoOnly) {
            ShareModeChips(
                mode = mode,
                tripCardLabel = if (data.kind == RideCardKind.RIDING) "这一刻" else "成绩卡",
                onModeChange = { mode = it },
            )
        }
        // The args check keeps PhotoCardPanel unreachable without args, even if the mode is PHOTO.
        if (mode == ShareMode.PHOTO && args != null) {
            PhotoCardPanel(data, args, onDone)
        } else if (!landscape) {
            // 竖屏：卡片与开关同一滚动列，按钮钉在底部。
            Column(
                Modifier.weight(1f, fill = args != null).fillMaxWidth().verticalScroll(scrollState).padding(16.dp, 16.dp, 16.dp, 0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)) {
                cardUi()
                togglesUi()
            }
            // The bar gets the same scroll state as the column above, so it can react to that
            // column's scroll position.
            PinnedBottomBar(scrollState = scrollState) { Column(Modifier.padding(16.dp, 14.dp, 16.dp, 34.dp)) { actionsUi() } }
        } else {
            // 横屏：左侧预览卡片，右侧开关与按钮。
            Row(Modifier.weight(1f).fillMaxWidth()) {
                // 左：预览卡片等比缩放完整显示。
                Box(Modifier.weight(1f).fillMaxHeight().padding(16.dp), contentAlignment = Alignment.Center) {
                    // The same cardUi lambda is used here, so the landscape preview also records
                    // into graphicsLayer.
                    ScaleToFit {
                        cardUi()
                    }
                }
                // 右：开关可滚动，按钮固定在底部。
                Column(Modifier.width(360.dp).fillMaxHeight()) {
                    // The landscape toggles reuse scrollState, so scrollToEnd scrolls this column
                    // in that layout.
                    Column(Modifier.weight(1f).verticalScroll(scrollState).padding(16.dp, 4.dp, 16.dp, 8.dp)) {
                        togglesUi()
                    }
                    HorizontalDivider(thickness = 1.dp, color = AppColors.Line)
                    Column(Modifier.padding(16.dp, 10.dp, 16.dp, 12.dp)) { actionsUi() }
                }
            }
        }
    }
    // 应用内分享面板。
    if (sheetVisible) {
        // The sheet renders again from the layer on demand. Closing it both hides the sheet and
        // calls onDone.
        ShareTargetSheet(
            link = link,
            render = { graphicsLayer.toShareBitmap(density) },
            system = systemShare,
            showLinkChoice = wechatInstalled,
            onClose = { sheetVisible = false; onDone() },
        )
    }
}
