/*
 * Shows offline map packs and the city catalogue from OfflineMapStore, letting members start,
 * pause, resume, update and remove city downloads. The store is activated when the screen enters
 * composition, and the effect built by OfflineMapDisposeEffect runs when it leaves. Catalogue
 * downloads and in-flight resumes go through the local start(), which enforces the city cap and
 * shows the store's reply as a toast. Non-members who tap download in the catalogue get the
 * PaywallSheet instead. PackRow picks a pack's action from its status, and RegionRow draws a
 * province plus, when expanded, its child cities through RegionLine.
 */
package cn.galnevia.app.ui.me

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.MembershipLapse
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.OfflineMapStore
import cn.galnevia.app.data.OfflinePack
import cn.galnevia.app.data.OfflineRegion
import cn.galnevia.app.data.OfflineStatus
import cn.galnevia.app.ui.common.PaywallSheet
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.SectionLabel
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.theme.AppColors

import java.util.Locale

/**
 * 离线地图:按城市下载、暂停、更新与删除离线包(会员功能)。
 * 非会员只能使用已下载的包;[lapsed] 非空时说明会员 / 订阅已过期。
 */
@Composable
fun OfflineMapScreen(
    onBack: () -> Unit,
    onOpenMembership: () -> Unit,
    lapsed: MembershipLapse? = MembershipStore.lapse,
) {
    val ctx = LocalContext.current
    DisposableEffect(Unit) {
        // Activation happens before the dispose effect is built; with a Unit key this pair runs
        // once per entry into composition.
        OfflineMapStore.activate(ctx)
        OfflineMapDisposeEffect(OfflineMapStore)
    }
    val paid = MembershipStore.isPaid
    // Holds the cityID of the one expanded province, or null. Expanding another province replaces
    // it, so at most one is open.
    val expanded = remember { mutableStateOf<Int?>(null) }
    // A locked download opens the member paywall (7-day trial or the membership page).
    val paywall = remember { mutableStateOf(false) }
    // Store calls that return null produce no toast.
    fun say(msg: String?) { if (msg != null) Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
    fun start(cityId: Int, bytes: Long) {
        // The cap applies only to cities with no pack yet. With the cap reached, a city that
        // already has a pack still resumes, while a new city gets the toast and no store call.
        if (OfflineMapStore.atCapacity && OfflineMapStore.packOf(cityId) == null) {
            say("最多保留 ${OfflineMapStore.MAX_CITIES} 个城市,先删掉一些再下载"); return
        }
        say(OfflineMapStore.start(cityId, bytes))
    }
    // Looked up by cityID for catalogue rows and their children.
    val packs = OfflineMapStore.packs

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("离线地图", onBack)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Without a lapse, the card falls back to generic member text. A lapsed subscription
            // changes the button to "续订".
            if (!paid) {
                item {
                    WtCard(padding = 14) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Lock, null, tint = AppColors.warn)
                            Text(
                                lapsed?.title ?: "离线地图是会员功能",
                                color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(start = 8.dp),
                            )
                        }
                        lapsed?.statusLine?.let { Text(it, color = AppColors.sub, fontSize = 12.sp) }
                        Text(
                            lapsed?.offlineMapNote ?: "开通会员后可下载城市离线包,没信号的山里也能看底图。",
                            color = AppColors.sub, fontSize = 12.sp,
                        )
                        WildPrimaryButton(
                            if (lapsed?.isSubscription == true) "续订" else "开通会员",
                            onClick = { paywall.value = true },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        )
                    }
                }
            }
            item {
                Text(
                    "已下载 ${OfflineMapStore.finished.size} 个城市 · 占用 ${mb(OfflineMapStore.usedBytes)} · 最多 ${OfflineMapStore.MAX_CITIES} 个",
                    color = AppColors.sub, fontSize = 12.sp,
                )
            }
            val inFlight = OfflineMapStore.inFlight
            if (inFlight.isNotEmpty()) {
                item { SectionLabel(Icons.Filled.CloudDownload, "下载中") }
                // Keys are prefixed "f", "d" and "r" per section, so one cityID can appear in
                // several sections of this LazyColumn without a key clash.
                items(inFlight, key = { "f" + it.cityID }) { p ->
                    PackRow(p, paid, onStart = { start(p.cityID, OfflineMapStore.packTotalBytes(p)) },
                        onPause = { say(OfflineMapStore.pause(p.cityID)) },
                        onRemove = { OfflineMapStore.remove(p.cityID) })
                }
            }
            val finished = OfflineMapStore.finished
            if (finished.isNotEmpty()) {
                item { SectionLabel(Icons.Filled.DownloadDone, "已下载") }
                items(finished, key = { "d" + it.cityID }) { p ->
                    PackRow(p, paid, onStart = { say(OfflineMapStore.update(p.cityID)) },
                        onPause = {}, onRemove = { OfflineMapStore.remove(p.cityID) })
                }
            }
            // When the store is not ready, only the catalogue is replaced by a notice; downloaded
            // and in-flight sections still show.
            if (!OfflineMapStore.ready) {
                item { Text("离线地图暂时不可用,请稍后再试。", color = AppColors.sub, fontSize = 13.sp) }
            } else {
                item { SectionLabel(Icons.Filled.CloudDownload, "城市列表") }
                items(OfflineMapStore.provinces.toList(), key = { "r" + it.cityID }) { r ->
                    RegionRow(r, packs[r.cityID], paid, expanded.value == r.cityID,
                        onToggle = { expanded.value = if (expanded.value == r.cityID) null else r.cityID },
                        onDownload = { id, bytes -> if (paid) start(id, bytes) else paywall.value = true },
                        packOf = { packs[it] })
                }
            }
        }
    }
    // Drawn after the Column so the sheet sits above the list. Upgrading closes it before
    // navigating to membership.
    if (paywall.value) {
        PaywallSheet(
            feature = "离线地图",
            onUpgrade = { paywall.value = false; onOpenMembership() },
            onDismiss = { paywall.value = false },
        )
    }
}

/**
 * Bytes over 1,048,576, to one decimal: 5,242,880 → "5.0 MB". Locale.ROOT keeps the decimal point
 * a dot.
 */
private fun mb(bytes: Long): String = String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)

@Composable
private fun PackRow(p: OfflinePack, paid: Boolean, onStart: () -> Unit, onPause: () -> Unit, onRemove: () -> Unit) {
    WtCard(padding = 12) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(p.cityName, color = AppColors.ink, fontSize = 15.sp)
                Text("${p.status.label} · ${p.ratio}% · ${mb(OfflineMapStore.packTotalBytes(p))}", color = if (p.status.isFailure) AppColors.danger else AppColors.sub, fontSize = 12.sp)
            }
            when {
                // Checked in order: downloading or waiting shows pause. A finished pack with an
                // update shows update for members. Any other unfinished status shows resume for
                // members. Otherwise there is no action button, though delete is always shown.
                p.status == OfflineStatus.DOWNLOADING || p.status == OfflineStatus.WAITING -> TextButton(onClick = onPause) { Text("暂停") }
                p.status == OfflineStatus.FINISHED && p.hasUpdate && paid -> TextButton(onClick = onStart) { Text("更新") }
                p.status != OfflineStatus.FINISHED && paid -> TextButton(onClick = onStart) { Text("继续") }
            }
            TextButton(onClick = onRemove) { Text("删除", color = AppColors.sub) }
        }
        if (p.status != OfflineStatus.FINISHED) {
            // ratio is a percentage, so 45 becomes a 0.45 progress fraction.
            LinearProgressIndicator(progress = { p.ratio / 100f }, modifier = Modifier.fillMaxWidth(), color = AppColors.brand, trackColor = AppColors.line)
        }
    }
}

@Composable
private fun RegionRow(
    r: OfflineRegion, pack: OfflinePack?, paid: Boolean, expanded: Boolean,
    onToggle: () -> Unit, onDownload: (Int, Long) -> Unit, packOf: (Int) -> OfflinePack?,
) {
    WtCard(padding = 0) {
        // A province line toggles expansion only when it has children; its own download uses the
        // province's cityID and size.
        RegionLine(r.name, r.bytes, pack, paid, Modifier.clickable(enabled = r.children.isNotEmpty(), onClick = onToggle)) { onDownload(r.cityID, r.bytes) }
        if (expanded) {
            // Child names are indented by two spaces, and each child's pack is looked up by its
            // own cityID.
            r.children.forEach { c -> RegionLine("  " + c.name, c.bytes, packOf(c.cityID), paid, Modifier) { onDownload(c.cityID, c.bytes) } }
        }
    }
}

@Composable
private fun RegionLine(name: String, bytes: Long, pack: OfflinePack?, paid: Boolean, modifier: Modifier, onDownload: () -> Unit) {
    Row(modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(name, color = AppColors.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(mb(bytes), color = AppColors.sub, fontSize = 12.sp)
        when {
            // A city that already has a pack shows its status instead of a download button, so the
            // catalogue cannot start it twice.
            pack != null -> Text(pack.status.label, color = AppColors.sub, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
            paid -> TextButton(onClick = onDownload) { Text("下载") }
            else -> IconButton(onClick = onDownload) { Icon(Icons.Filled.Lock, "会员功能", tint = AppColors.sub) }
        }
    }
}
