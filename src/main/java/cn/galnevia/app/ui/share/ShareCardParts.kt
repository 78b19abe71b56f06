/*
 * Composable pieces for a share-card screen: on/off data chips, a pair of nickname chips, and the
 * bottom action bar. The chips hold no state of their own. They report each toggle through a
 * callback, and the caller feeds the new value back in. The nickname chips turn each toggle into a
 * new ShareNicknameSel via withOn or withFull. rememberShareNicknameSel keeps that selection
 * saveable. The action bar hands the render lambda to ShareActions and, when the album is
 * available, adds a save button that renders, encodes and stores the card.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.TripPhotoAlbum
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 分享卡片的标题文案
const val SHARE_CARD_TEXT = "\u91ce\u5f84 \u00b7 \u9a91\u884c\u7167\u7247"

/** 单个数据可见性开关胶囊。开 → 品牌色浅底 + 勾选图标 + 品牌色字;关 → 透明 + 1dp 描边 + 空心方框 + 灰字。
 * [enabled]=false 时半透明且不可点。[showEstimate] 时追加「估算」标记。[onToggle] 是 Checkbox 二态语义,整体点击即切开关。 */
@Composable
fun ShareDataChip(label: String, on: Boolean, showEstimate: Boolean = false, enabled: Boolean = true, onToggle: (Boolean) -> Unit) {
    // RoundedCornerShape(50) is a percentage, so the chip is a full pill; the same shape is reused
    // for clip and border so fill and outline match.
    val shape = RoundedCornerShape(50)
    // Icon and label share this colour, so they switch together when the chip toggles.
    val fg = if (on) AppColors.brand else AppColors.sub
    // Modifier order matters: alpha first dims the whole chip, clip before background trims the
    // tint to the pill, and height and padding after toggleable keep the padded 32dp area
    // clickable.
    Row(
        Modifier.alpha(if (enabled) 1f else 0.4f).clip(shape)
            .background(if (on) AppColors.brand.copy(alpha = 0.1f) else Color.Transparent)
            .then(if (on) Modifier else Modifier.border(1.dp, AppColors.line, shape))
            .toggleable(value = on, enabled = enabled, role = Role.Checkbox, onValueChange = onToggle)
            .height(32.dp).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The on state draws a 13dp check; the off state draws a 12dp outlined square.
        if (on) {
            Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(13.dp), tint = fg)
        } else {
            // The Box has only a border, so it renders as a hollow box.
            Box(Modifier.size(12.dp).border(1.5.dp, AppColors.sub.copy(alpha = 0.7f), RoundedCornerShape(3.dp)))
        }
        // A single line keeps the label inside the fixed 32dp height.
        Text(
            label,
            style = WtType.sub.copy(fontWeight = FontWeight.SemiBold),
            color = fg,
            maxLines = 1,
        )
        // The marker is added whenever requested, regardless of on or enabled.
        if (showEstimate) {
            Text(
                "估算",
                modifier = Modifier
                    .background(AppColors.warn.copy(alpha = 0.14f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                style = WtType.micro.copy(fontWeight = FontWeight.SemiBold),
                color = AppColors.warnDeep,
                maxLines = 1,
            )
        }
    }
}

/** 分享页底部操作栏:[ShareActions] 链接与系统分享,相册可用时在其中附「存到相册」次按钮。
 * [compact] 时按钮更矮、底部留白更小。 */
@Composable
fun ShareCardActionBar(
    enabled: Boolean,
    render: suspend () -> Bitmap,
    onSent: () -> Unit,
    compact: Boolean = false,
) {
    // Context is captured for both the album write and the Toast.
    val ctx = LocalContext.current
    // The scope is tied to this composition, so a pending save is cancelled if the bar leaves the
    // screen.
    val scope = rememberCoroutineScope()
    // Compact mode shrinks only the bottom gap, from 34dp to 12dp.
    Column(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 16.dp,
            bottom = if (compact) 12.dp else 34.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // onSent is passed only as onSystemDone, so saving to the album does not trigger it.
        ShareActions(
            link = ShareLink("https://app.example", SHARE_CARD_TEXT, "野径 · 摩旅路线复刻社区,点开了解野径"),
            render = render,
            system = SystemShare("photo_card", SHARE_CARD_TEXT, SHARE_CARD_TEXT, "分享图片", true),
            onSystemDone = onSent,
            extraContent = {
                if (TripPhotoAlbum.available) {
                    // The remember keys rebuild the click lambda when scope, render or context
                    // change, and reuse it otherwise.
                    WildSecondaryButton("存到相册", onClick = remember(scope, render, ctx) { { scope.launch {
                        // 在当前线程渲染,编码与写入相册放到 IO
                        val bmp = render()
                        // JPEG encoding and the album write run on IO; saved is the Boolean result
                        // of the save.
                        val saved = withContext(Dispatchers.IO) {
                            // The current-millis suffix gives each save its own file name.
                            TripPhotoAlbum.save(ctx, PhotoCardRenderer.encodeJpeg(bmp), "GalneVia_card_${System.currentTimeMillis()}")
                        }
                        // The Toast runs after withContext returns, back on the scope's main
                        // dispatcher.
                        Toast.makeText(ctx, if (saved) "已存到相册" else "没存成功,稍后再试", Toast.LENGTH_SHORT).show()
                    } } }, modifier = Modifier.fillMaxWidth(), enabled = enabled, height = if (compact) 48.dp else 52.dp)
                }
            },
            primaryLabel = "分享",
            moreLabel = "更多",
            enabled = enabled,
            compactRow = compact,
        )
    }
}

/** 用 [ShareNicknameSel.Saver] 保存的昵称选择状态。 */
@Composable
fun rememberShareNicknameSel(): MutableState<ShareNicknameSel> = rememberSaveable(stateSaver = ShareNicknameSel.Saver) { mutableStateOf(ShareNicknameSel()) }

/** 「昵称」+「完整昵称」两枚 [ShareDataChip];完整昵称 chip 按 [ShareNicknameSel.fullEnabled] 启用。 */
@Composable
fun ShareNicknameChips(sel: ShareNicknameSel, onChange: (ShareNicknameSel) -> Unit) {
    // The lambda captures sel, so keying remember on sel makes each toggle start from the current
    // selection.
    ShareDataChip("昵称", on = sel.on, onToggle = remember(onChange, sel) { { on -> onChange(sel.withOn(on)) } })
    // When fullEnabled is false, the chip still shows sel.full but ignores taps.
    ShareDataChip(
        "完整昵称",
        on = sel.full,
        enabled = sel.fullEnabled,
        onToggle = remember(onChange, sel) { { full -> onChange(sel.withFull(full)) } },
    )
}
