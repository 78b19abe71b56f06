/*
 * Builds the rider-card share screen and two small rider-card widgets used elsewhere. The screen
 * decodes share options from SharedPreferences once, draws the card preview into a graphics layer
 * inside a Layout sized by RiderCardFitPolicy, and hands that same layer to the save and share
 * coroutines. A single busy flag disables both buttons while either export runs.
 * updateShareOptions sets the Compose state before persisting, so the preview redraws from state
 * and never re-reads preferences. RiderShareCard lays the card out at a fixed width and includes
 * sections according to the option flags. RiderCardPublicRow flips the public-stats setting
 * through updateRiderPublic, and RiderCardTap opens a dialog that fetches another rider's public
 * card each time it is opened.
 */
package cn.galnevia.app.ui.me

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.RiderPublicCard
import cn.galnevia.app.data.RiderTagStore
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.share.ShareCardFontLock
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.launch

/** 改一项分享选项:写回界面状态并存进偏好。 */
internal fun updateShareOptions(prefs: SharedPreferences, state: MutableState<RiderShareOptions>, next: RiderShareOptions) {
    // The state is set first so the preview recomposes at once; the preference write follows and
    // does not feed back into the screen.
    state.value = next
    // All flags are stored together as one encoded string under RiderShareOptions.KEY, so each
    // change rewrites the whole set; apply() updates the in-memory preferences at once and writes
    // to disk in the background.
    prefs.edit().putString(RiderShareOptions.KEY, next.encode()).apply()
}

/** 分享骑手名片:上方是按 340dp 排版、装不下就缩小的名片预览,下面是显示项开关与存图 / 分享。 */
@Composable
fun RiderCardShareScreen(model: RiderCardModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density
    // remember keeps one SharedPreferences instance across recompositions; the options decode
    // below and every later persist use this same instance.
    val prefs = remember { ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE) }
    // Decoded only on first composition; a missing key passes null to decode, which then supplies
    // the defaults. After that the state object alone holds the truth for this screen.
    val options = remember { mutableStateOf(RiderShareOptions.decode(prefs.getString(RiderShareOptions.KEY, null))) }
    // The layer links preview and export: the preview records into it on every draw, and both
    // button handlers read it, so an export captures whatever the card last drew.
    val layer = rememberGraphicsLayer()
    // One flag covers both buttons. It is set synchronously in the click before the coroutine
    // starts and cleared in finally, so an export that throws still re-enables the buttons.
    val busy = remember { mutableStateOf(false) }
    // The options state object itself is passed, not its current value.
    val preview = riderCardShareScreenPreview(model, options)
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("骑手名片", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The card is recorded into the layer at its design size; the fit policy only scales
            // what is drawn on screen.
            Layout(
                content = {
                    Box(Modifier.drawWithContent {
                        // Recording happens on every draw pass, before drawing, so the layer
                        // always holds the card as it was last laid out at its design size.
                        layer.record { this@drawWithContent.drawContent() }
                        // Drawing the recorded layer is what puts the card on screen; without this
                        // call the recorded card would not be visible at all.
                        drawLayer(layer)
                    }) { ShareCardFontLock(preview) }
                },
                modifier = Modifier.fillMaxWidth().height(420.dp),
                measurePolicy = RiderCardFitPolicy,
            )
            // Padding 0 leaves spacing to the options content. It receives the same prefs and
            // options state the preview reads, so a toggle there redraws the card above.
            WtCard(padding = 0) { RiderCardOptionsContent(model, prefs, options) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both buttons pass the same layer, density and context; they differ only in the
                // export function called.
                WildSecondaryButton(
                    "存到相册",
                    onClick = { busy.value = true; scope.launch { try { shareRiderCard(layer, density, ctx) } finally { busy.value = false } } },
                    enabled = !busy.value,
                    modifier = Modifier.weight(1f),
                )
                WildPrimaryButton(
                    "分享",
                    onClick = { busy.value = true; scope.launch { try { shareRiderCardImage(layer, density, ctx) } finally { busy.value = false } } },
                    enabled = !busy.value,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** 分享用的骑手名片:头部、标签、里程 / 省份、趟数与爱车按 [options] 取舍。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RiderShareCard(model: RiderCardModel, options: RiderShareOptions) {
    // The width is fixed at 340dp whatever the screen width, so the card's layout never changes
    // across devices; its height grows with the sections that are switched on.
    Column(
        Modifier.width(340.dp).clip(RoundedCornerShape(18.dp))
            .background(Brush.verticalGradient(listOf(AppColors.brandDark, AppColors.brand)))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AvatarImage(model.avatarBytes, 56.dp)
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(model.nickname, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The level part appears only when levelTitle is non-empty. For example, level 5
                // with a title and membership gives "Lv.5 <title> · 会员"; an empty title for a
                // non-member gives an empty string and no line.
                val line = listOfNotNull(
                    model.levelTitle.ifEmpty { null }?.let { "Lv.${model.level} $it" },
                    if (model.isMember) "会员" else null,
                ).joinToString(" · ")
                if (line.isNotEmpty()) Text(line, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
            }
        }
        // Both the option and at least one tag are needed, so an enabled toggle with no tags adds
        // neither an empty row nor an extra 12dp gap.
        if (options.tags && model.tags.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                RiderShareCardTags(model)
            }
        }
        // The mileage flag controls two numbers (km and provinces) and rides controls one; each
        // takes weight 1f, so with both on there are three equal columns, and with only rides on
        // its single number spans the row.
        if (options.mileage || options.rides) {
            Row(Modifier.fillMaxWidth()) {
                if (options.mileage) {
                    CardNumber(RiderCardFormat.km(model.distanceM), "km", "累计里程", Modifier.weight(1f))
                    // A null province count shows "–" rather than 0.
                    CardNumber(model.provinces?.toString() ?: "–", "省", "点亮省份", Modifier.weight(1f))
                }
                if (options.rides) CardNumber(RiderCardFormat.group(model.rides), "趟", "骑行", Modifier.weight(1f))
            }
        }
        // Shown only when the option is on and a vehicle name exists; long names are cut with an
        // ellipsis on one line.
        if (options.vehicle && model.vehicleName != null) {
            Text("爱车 · ${model.vehicleName}", color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The footer ignores the options and appears on every card.
        Text("野径 · 骑手名片", color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp)
    }
}

/**
 * Bottom alignment plus 3dp bottom padding lifts the small unit so it sits beside the large value
 * rather than under its descenders.
 */
@Composable
private fun CardNumber(value: String, unit: String, label: String, modifier: Modifier) {
    Column(modifier) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.size(2.dp))
            Text(unit, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp, modifier = Modifier.padding(bottom = 3.dp))
        }
        Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
    }
}

/** 分享选项里的一行开关。 */
@Composable
internal fun ShareToggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The label takes all spare width, which pushes the switch to the row's end.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = AppColors.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** 分享选项之间的分隔线。 */
@Composable
internal fun ShareDivider() {
    // The start-only inset of 14dp lines the divider up with the 14dp horizontal padding of
    // ShareToggle rows.
    HorizontalDivider(Modifier.padding(start = 14.dp), color = AppColors.line)
}

/** 「公开骑手名片」开关:打开后其他骑手点你的头像能看到里程、省份与标签。 */
@Composable
fun RiderCardPublicRow() {
    // working and error are handed to updateRiderPublic along with the new value, which then
    // drives both from the coroutine.
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("公开骑手名片", color = AppColors.ink, fontSize = 15.sp)
                Text("其他骑手点你的头像时,能看到累计里程、点亮省份与骑手标签", color = AppColors.sub, fontSize = 12.sp)
            }
            // While working is true a spinner replaces the switch, so no second toggle can start
            // until working is cleared; the switch's checked value comes from
            // RiderTagStore.publicStats, not from local state.
            if (working.value) CircularProgressIndicator(Modifier.size(18.dp), color = AppColors.brand, strokeWidth = 2.dp)
            else Switch(
                checked = RiderTagStore.publicStats,
                onCheckedChange = { on -> working.value = true; scope.launch { updateRiderPublic(on, error, working) } },
            )
        }
        // The message renders under the row only while error holds a non-null value.
        error.value?.let { Text(it, color = AppColors.danger, fontSize = 12.sp) }
    }
}

/**
 * 点开另一位骑手的公开名片:[content] 拿到一个可点击的 Modifier;[other] 为空(本人或系统账号)时不可点。
 */
@Composable
fun RiderCardTap(other: String?, levelTitle: String?, content: @Composable (Modifier) -> Unit) {
    val open = remember { mutableStateOf(false) }
    // The clickable modifier is given only when other is non-null; content has to apply the
    // modifier it receives for taps to open anything.
    content(if (other != null) Modifier.clickable { open.value = true } else Modifier)
    // The dialog and everything remembered inside it exist only while open is true, so closing and
    // reopening fetches the card again.
    if (open.value && other != null) {
        // Keyed by other, so a different rider resets both card and loaded.
        val card = remember(other) { mutableStateOf<RiderPublicCard?>(null) }
        val loaded = remember(other) { mutableStateOf(false) }
        // Runs once per opened rider; loaded becomes true after fetchRiderCard returns whether or
        // not it filled card, which lets the branch below tell a failed fetch from one still in
        // progress. Closing the dialog cancels it.
        LaunchedEffect(other) { fetchRiderCard(other, card); loaded.value = true }
        AlertDialog(
            onDismissRequest = { open.value = false },
            confirmButton = { TextButton(onClick = { open.value = false }) { Text("关闭") } },
            title = { Text(card.value?.nickname?.ifEmpty { null } ?: "骑手名片") },
            text = {
                val c = card.value
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Order matters: a loaded card wins; loaded without a card shows the failure
                    // text; anything else is still loading and shows the spinner.
                    when {
                        c != null -> {
                            // The card's own title is preferred, then the caller's; if both are
                            // null the "Lv." part is dropped and only "会员" may remain.
                            val title = c.levelTitle ?: levelTitle
                            Text(listOfNotNull(title?.let { "Lv.${c.level} $it" }, if (c.isMember) "会员" else null).joinToString(" · "), color = AppColors.sub, fontSize = 13.sp)
                            val defs = RiderTagStore.defs
                            // Names come from RiderTagStore.defs; when defs is null or holds no
                            // entry for the id, the raw tag id is shown, always followed by "
                            // Lv.<level>".
                            if (c.tags.isNotEmpty()) Text(c.tags.joinToString("  ") { t -> (defs?.tag(t.id)?.name ?: t.id) + " Lv.${t.level}" }, color = AppColors.ink, fontSize = 13.sp)
                            // Distance and provinces are each optional; with neither present the
                            // stats line is skipped.
                            val stats = listOfNotNull(c.totalKm?.let { "累计 ${RiderCardFormat.group(it)} km" }, c.provinces?.let { "点亮 $it 省" }).joinToString(" · ")
                            if (stats.isNotEmpty()) Text(stats, color = AppColors.ink, fontSize = 13.sp)
                            c.vehicleName?.let { Text("爱车 · $it", color = AppColors.ink, fontSize = 13.sp) }
                        }
                        loaded.value -> Text("名片暂时打不开,稍后再试", color = AppColors.sub, fontSize = 13.sp)
                        else -> CircularProgressIndicator(Modifier.size(20.dp), color = AppColors.brand, strokeWidth = 2.dp)
                    }
                }
            },
        )
    }
}
