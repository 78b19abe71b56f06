/*
 * Builds the share UI and the plumbing that turns a share card into an image and hands it to
 * another app. ShareActions picks one of three paths. It can run the system share immediately with
 * no UI, show WeChat friend and timeline buttons plus a system-share text button, or show a single
 * system-share button. Every path first calls the suspend render lambda for a Bitmap.
 * toShareBitmap turns a recorded GraphicsLayer into a padded, opaque bitmap. shareImageToSystem
 * writes that bitmap into cache/shared and opens a chooser through FileProvider. The saveable
 * link-choice flag is shared between LinkChoiceChips and shareWeChat.
 */
package cn.galnevia.app.ui.share

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.ui.common.ButtonPair
import cn.galnevia.app.ui.common.PairButton
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

/** 分享卡上展示的官网域名（不带协议头）。 */
const val OFFICIAL_SITE_DISPLAY = "share-site.example"
/** 分享图四周留白（dp）。 */
const val SHARE_IMAGE_MARGIN_DP = 14f

/** 分享操作区：装了微信时提供「微信好友 / 朋友圈」与「更多方式」，否则走系统分享。 */
@Composable
fun ShareActions(
    link: ShareLink,
    render: suspend () -> Bitmap,
    system: SystemShare,
    weChatDirect: Boolean = WeChatShare.isInstalled(),
    onSystemDone: () -> Unit = {},
    showLinkChoices: Boolean = true,
    extraContent: (@Composable () -> Unit)? = null,
    primaryLabel: String = "分享图片",
    moreLabel: String = "更多方式",
    enabled: Boolean = true,
    onMoreDone: (() -> Unit)? = null,
    compactRow: Boolean = false,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The MutableState object itself is kept, not just its value, so it can be passed to
    // shareWeChat as asLink and read at share time. rememberSaveable keeps the choice across
    // recreation, and the default true selects the hashtag option.
    val linkState = rememberSaveable { mutableStateOf(true) }
    var includeRegionHashtags by linkState

    // The buttons reference this local launcher as ::system. onSystemDone runs only if rendering
    // and sendToSystem both return without throwing. Any failure becomes a long toast showing the
    // exception message, or "分享失败" when there is none.
    fun system() = scope.launch {
        runCatching {
            sendToSystem(ctx, render(), system, link)
            onSystemDone()
        }.onFailure {
            Toast.makeText(ctx, it.message ?: "分享失败", Toast.LENGTH_LONG).show()
        }
    }

    // The mode check uses a fresh isInstalled() result rather than the weChatDirect parameter, so
    // overriding weChatDirect only affects whether the chips are shown.
    val canCallWeChat = WeChatShare.isInstalled()
    // In DIRECT_SYSTEM mode nothing is drawn. The system share starts once when this composable
    // enters composition.
    if (ShareActionPlan.mode(canCallWeChat, onMoreDone != null) ==
        ShareActionPlan.Mode.DIRECT_SYSTEM) {
        // The effect is keyed on Unit and never restarts. rememberUpdatedState lets it call the
        // newest onMoreDone even if the caller recomposes with a different lambda.
        val latestOnMoreDone by rememberUpdatedState(onMoreDone)
        LaunchedEffect(Unit) {
            runCatching {
                sendToSystem(ctx, render(), system, link)
                latestOnMoreDone?.invoke()
            }.onFailure {
                // Cancellation is rethrown so that leaving composition cancels the effect instead
                // of showing an error toast.
                if (it is CancellationException) throw it
                Toast.makeText(ctx, it.message ?: "分享失败", Toast.LENGTH_LONG).show()
            }
        }
        // The early return skips the whole button column, because this mode has no UI of its own.
        return
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 链接文案开关：只在选「微信好友/朋友圈」时生效，因此仅在可直连微信时展示。
        if (showLinkChoices && weChatDirect) {
            // The chips write through the delegated var into linkState, so a later WeChat share
            // sees the new choice without any extra wiring.
            LinkChoiceChips(
                selected = includeRegionHashtags,
                onSelect = { includeRegionHashtags = it },
            )
        }
        if (WeChatShare.isInstalled()) {
            // 「微信好友 / 朋友圈」并排一行，下方是系统分享入口。
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Both buttons call shareWeChat with the same render, link and linkState; only the
                // timeline flag differs. allowLink follows showLinkChoices. Failures toast
                // "打开微信失败" when the exception has no message.
                ButtonPair(
                    PairButton("微信好友", onTopWhenStacked = true) { m ->
                        WildPrimaryButton("微信好友", onClick = {
                            scope.launch { runCatching { shareWeChat(render, allowLink = showLinkChoices, link = link, timeline = false, onSent = onSystemDone, asLink = linkState) }
                            .onFailure { Toast.makeText(ctx, it.message ?: "打开微信失败", Toast.LENGTH_LONG).show() } } }, modifier = m, enabled = enabled)
                    },
                    PairButton("朋友圈") { m ->
                        WildPrimaryButton("朋友圈", onClick = {
                            scope.launch { runCatching { shareWeChat(render, allowLink = showLinkChoices, link = link, timeline = true, onSent = onSystemDone, asLink = linkState) }
                            .onFailure { Toast.makeText(ctx, it.message ?: "打开微信失败", Toast.LENGTH_LONG).show() } } }, modifier = m, enabled = enabled)
                    },
                    10.dp,
                )
                // The secondary entry reuses the same system() launcher, so it shares its toast
                // and onSystemDone behaviour.
                TextButton(onClick = ::system, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
                    Text(moreLabel, fontSize = 14.sp, color = AppColors.sub)
                }
            }
        } else {
            // Without WeChat, compactRow splits the width equally between the primary button and
            // extraContent.
            if (compactRow) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) {
                        WildPrimaryButton(
                            text = primaryLabel,
                            onClick = ::system,
                            enabled = enabled,
                            modifier = Modifier.fillMaxWidth(),
                            leadingIcon = Icons.Filled.Share,
                            height = 48.dp,
                        )
                    }
                    Box(Modifier.weight(1f)) { extraContent?.invoke() }
                }
            } else {
                WildPrimaryButton(primaryLabel, onClick = ::system, enabled = enabled,
                    leadingIcon = Icons.Filled.Share)
            }
        }
        // This condition is the inverse of the compact no-WeChat branch. extraContent is therefore
        // drawn exactly once: below the column, or inside the row.
        if (!compactRow || WeChatShare.isInstalled()) extraContent?.invoke()
    }
}

/** 分享区顶部文案开关，同一时间只能选择其中一个以避免语义冲突。 */
@Composable
private fun LinkChoiceChips(selected: Boolean, onSelect: (Boolean) -> Unit) {
    val gap = 8.dp
    // Layout measures and places in pixels, so the gap is converted once here.
    val gapPx = with(LocalDensity.current) { gap.roundToPx() }
    Layout(
        content = {
            FilterChip(
                selected = selected,
                onClick = { onSelect(true) },
                label = { Text("含话题标签") },
            )
            FilterChip(
                selected = !selected,
                onClick = { onSelect(false) },
                label = { Text("仅链接 · 更清爽") },
            )
        },
        modifier = Modifier.fillMaxWidth(),
    ) { measurables, constraints ->
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // Loose constraints let each chip take its natural width. The code indexes exactly two
        // placeables, one for each FilterChip above.
        val placeables = measurables.map { it.measure(looseConstraints) }
        // This is the combined row width in pixels. For example, chips of 300 and 260 px with a 21
        // px gap give 581.
        val widthDp = placeables[0].width + gapPx + placeables[1].width
        val maxWidthPx = constraints.maxWidth

        // 放得下则并排居中，否则上下两行各自居中
        if (widthDp <= maxWidthPx) {
            // In a single row the height is the taller chip, and each chip is centred vertically
            // within it.
            val totalHeight = maxOf(placeables[0].height, placeables[1].height)
            layout(maxWidthPx, totalHeight) {
                // Centring the whole row: with maxWidth 1000 and row width 581, the first chip
                // starts at 209 and the second at 209 + 300 + 21 = 530.
                var x = (maxWidthPx - widthDp) / 2
                placeables[0].placeRelative(x, (totalHeight - placeables[0].height) / 2)
                x += placeables[0].width + gapPx
                placeables[1].placeRelative(x, (totalHeight - placeables[1].height) / 2)
            }
        } else {
            // When the chips do not fit side by side, they stack with no vertical gap. Each chip
            // is centred on its own line.
            val totalHeight = placeables[0].height + placeables[1].height
            layout(maxWidthPx, totalHeight) {
                placeables[0].placeRelative((maxWidthPx - placeables[0].width) / 2, 0)
                placeables[1].placeRelative((maxWidthPx - placeables[1].width) / 2, placeables[0].height)
            }
        }
    }
}

/** 分享卡底部信息区：社区标语 + 行动号召，下方一条淡品牌底条引导打开官网。 */
@Composable
fun ShareCardFooter(cta: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The weighted spacer pushes the call-to-action text to the right edge, opposite the
            // fixed tagline.
            Text("野径 · 摩旅路线复刻社区", fontSize = 11.sp, color = AppColors.sub)
            Spacer(Modifier.weight(1f))
            Text(cta, fontSize = 11.sp, color = AppColors.brand, fontWeight = FontWeight.Medium)
        }
        // This full-width strip is tinted with the brand colour at 8% alpha and clipped to rounded
        // corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(AppColors.brand.copy(alpha = 0.08f))
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("打开 $OFFICIAL_SITE_DISPLAY 了解野径", fontSize = 11.sp, color = AppColors.ink)
            Spacer(Modifier.weight(1f))
        }
    }
}

/** 调试用预览：展示分享卡底部角标与当前的链接卡落点。 */
@Composable
fun ShareFooterHarness() {
    Column(
        Modifier.fillMaxWidth().background(AppColors.bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.Start,
    ) {
        Text("分享卡回流角标 · shareLandingUrl", fontSize = 13.sp, color = AppColors.ink, fontWeight = FontWeight.SemiBold)
        ShareCardFooter("用野径一键复刻这条路")
        ShareCardFooter("用野径一起点亮全国")
        // RemoteConfig.shareLandingUrl is read during composition, so the preview shows whatever
        // value it holds at that moment.
        Text("链接卡落点:${RemoteConfig.shareLandingUrl}", fontSize = 11.sp, color = AppColors.sub)
    }
}

/** 锁定分享卡字号：忽略系统字体缩放（fontScale 固定为 1）。 */
@Composable
fun ShareCardFontLock(content: @Composable () -> Unit) {
    val d = LocalDensity.current
    // Only fontScale is replaced and density is kept. sp text inside content therefore renders at
    // the same pixel size whatever the system font setting, while dp sizes are unchanged.
    CompositionLocalProvider(LocalDensity provides Density(d.density, 1f), content = content)
}

/**
 * 把录下的分享卡渲成 Bitmap，四周加一圈 [SHARE_IMAGE_MARGIN_DP] 宽的背景色留白。
 * 图层尺寸尚未就绪时最多等待 60 帧。
 */
suspend fun GraphicsLayer.toShareBitmap(density: Float): Bitmap {
    var frames = 0
    // The loop waits at most 60 frames for a non-zero layer size. After that it continues and
    // renders whatever size the layer has.
    while ((size.width <= 0 || size.height <= 0) && frames < 60) {
        withFrameNanos {}
        frames++
    }
    val drawn0 = toImageBitmap().asAndroidBitmap()
    // A hardware bitmap cannot be drawn onto a software Canvas. It is copied to an immutable
    // ARGB_8888 bitmap first.
    val drawn = if (drawn0.config == Bitmap.Config.HARDWARE) drawn0.copy(Bitmap.Config.ARGB_8888, false) else drawn0
    // At density 2.75 the margin is 14 × 2.75 = 38.5, which rounds to 39 px. A 1000×1600 capture
    // then becomes 1078×1678.
    val pad = (SHARE_IMAGE_MARGIN_DP * density).roundToInt()
    val out = Bitmap.createBitmap(drawn.width + pad * 2, drawn.height + pad * 2, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    // The whole output is filled with the background colour before the capture is drawn, so the
    // margin and any transparent areas of the card share that colour.
    canvas.drawColor(AppColors.bg.toArgb())
    canvas.drawBitmap(drawn, pad.toFloat(), pad.toFloat(), null)
    // The bitmap is marked opaque because every pixel has been painted over the background fill.
    out.setHasAlpha(false)
    return out
}

// ── 系统分享 ──
suspend fun sendToSystem(context: Context, bitmap: Bitmap, system: SystemShare, link: ShareLink) =
    shareImageToSystem(context, bitmap, system.fileStem, system.title, system.text + " " + link.url, system.chooserTitle, system.jpeg)

/**
 * Encodes the bitmap to a cache file and opens the system chooser with the image and text.
 * sendToSystem calls it with system.text followed by a space and the link URL. The suspend
 * function returns once the chooser has been started, not when the user finishes sharing.
 */
suspend fun shareImageToSystem(
    context: Context,
    bitmap: Bitmap,
    fileStem: String,
    title: String,
    text: String,
    chooserTitle: String,
    asJpeg: Boolean = false,
) {
    // File work runs on Dispatchers.IO. The folder is emptied first, so only the latest shared
    // image stays in cache. A null listing, such as from a failed mkdirs, simply skips the
    // cleanup.
    val file = withContext(Dispatchers.IO) {
        File(context.cacheDir, "shared").also { it.mkdirs() }
            .also { dir -> dir.listFiles()?.forEach { it.delete() } }
            .let {
                if (asJpeg) {
                    // The millisecond timestamp gives each share a new file name, and therefore a
                    // new content URI.
                    File(it, "${fileStem}_${System.currentTimeMillis()}.jpg")
                        .also { f -> f.writeBytes(PhotoCardRenderer.encodeJpeg(bitmap)) }
                } else {
                    File(it, "${fileStem}_${System.currentTimeMillis()}.png").also { f ->
                        FileOutputStream(f).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                    }
                }
            }
    }
    // The authority must match a provider declared as packageName + ".fileprovider" whose paths
    // cover cache/shared; otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = if (asJpeg) "image/jpeg" else "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TEXT, text)
        putExtra(Intent.EXTRA_TITLE, title)
        // Setting ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the chosen target
        // read the URI.
        clipData = ClipData.newUri(context.contentResolver, title, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // FLAG_ACTIVITY_NEW_TASK allows the chooser to start even when the context is not an Activity.
    context.startActivity(Intent.createChooser(intent, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
