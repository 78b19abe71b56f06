/*
 * Shows one recorded ride, found by id in TrackStore's in-memory list, with its map, six stats,
 * photos, elevation, motion section and a publish or published section. TrackDetailScreen holds
 * the sheet flags (share, seek-share, publish, rename) and the fetched audit status, and passes
 * plain callbacks to TrackDetailContent, which keeps no state beyond remembered derived values.
 * Points are null while loading and empty when unreadable, and that difference controls the map
 * placeholder, sharing and publishing. For a published track, the audit status comes from the
 * route-detail API and feeds both PublishedCard and the share link.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ElevSource
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TrackPublishReady
import cn.galnevia.app.data.TrackStore
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.ui.common.Chip
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.share.SavedCardShareSheet
import cn.galnevia.app.ui.share.TripPhotoStrip
import cn.galnevia.app.ui.share.trackShareLink
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/** 轨迹详情 */
@Composable
fun TrackDetailScreen(id: String, onBack: () -> Unit, onOpenRoute: (String) -> Unit = {}) {
    // The track is looked up again on every recomposition, so it becomes available once TrackStore
    // finishes loading, without a separate effect.
    val track = TrackStore.tracks.firstOrNull { it.id == id }
    // Keyed by id, so opening a different track resets points to null and shows the loading
    // spinner rather than the old track's map.
    var points by remember(id) { mutableStateOf<List<TrackPoint>?>(null) }
    // Runs once per id and replaces null with whatever TrackStore.load returns; an empty result
    // later means "unreadable" rather than "loading".
    LaunchedEffect(id) { points = TrackStore.load(id) }
    // 发布、改名、分享面板的开关;分享卡可带预定位时间
    var showPublish by rememberSaveable(id) { mutableStateOf(false) }
    var showRename by rememberSaveable(id) { mutableStateOf(false) }
    var showShare by rememberSaveable(id) { mutableStateOf(false) }
    // A non-null timestamp opens a second share sheet positioned at that photo time; it is set
    // from the photo strip through onSeek.
    var shareSeek by rememberSaveable(id) { mutableStateOf<Long?>(null) }
    val scope = rememberCoroutineScope()
    // Copied to a local val so the null check below smart-casts for the rest of the function.
    val t = track
    if (t == null) {
        // 轨迹表未载入前显示加载态,载入后仍找不到则提示已不在本机
        if (!TrackStore.loaded) TrackDetailLoading(onBack) else TrackGoneContent(onBack)
        return
    }
    // 已发布轨迹的审核状态,取自路线详情;取不到时为 null
    var auditStatus by remember(id) { mutableStateOf<String?>(null) }
    // Keyed on publishedRouteId, so the status is fetched again when a track gains a route id;
    // unpublished tracks return early and auditStatus stays null.
    LaunchedEffect(t.publishedRouteId) {
        val rid = t.publishedRouteId ?: return@LaunchedEffect
        // Any failure of the request is turned into null, which PublishedCard shows as the neutral
        // "已提交" state and which is also passed to trackShareLink.
        auditStatus = runCatching { Api.service.routeDetail(rid).auditStatus }.getOrNull()
    }
    TrackDetailContent(
        t, points, onBack, auditStatus, onPublish = { showPublish = true },
        onOpenRoute = onOpenRoute,
        onRename = { showRename = true },
        onShare = { showShare = true },
        onSeek = { shareSeek = it },
    )
    // Local copy so isNullOrEmpty can smart-cast it to a non-null list for the share sheets.
    val loaded = points
    // Guarded on loaded points as well as the flag, because a saved showShare can come back after
    // recreation before points have reloaded.
    if (showShare && !loaded.isNullOrEmpty()) {
        SavedCardShareSheet(
            t, loaded, trackShareLink(t, auditStatus), onClose = { showShare = false },
        )
    }
    // 带时间点打开的分享卡
    shareSeek?.let { seek ->
        if (!loaded.isNullOrEmpty()) SavedCardShareSheet(
            t, loaded, trackShareLink(t, auditStatus), photoAtMs = seek, onClose = { shareSeek = null },
        )
    }
    if (showPublish) {
        // showPublish survives recreation while points may still be null, so an empty list is
        // passed rather than null.
        TrackPublishSheet(
            track = t, points = points ?: emptyList(), onClose = { showPublish = false },
        )
    }
    if (showRename) {
        TrackRenameSheet(
            original = t.title, showHint = t.published,
            onDismiss = { showRename = false },
            onSave = { scope.launch { renameTrack(id, it) } },
        )
    }
}

/** 地图占位:points 为 null 时转圈,为空时提示路线图读不出来 */
@Composable
private fun MapPlaceholder(points: List<TrackPoint>?) {
    // Uses the same 280dp height and 14dp corners as the real map box, so the layout does not jump
    // when points arrive.
    Box(
        Modifier.fillMaxWidth().height(280.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(AppColors.line.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center,
    ) {
        // Null means still loading and shows a spinner; a non-null list, in practice an empty one,
        // shows the "route map could not be read" message.
        if (points == null) {
            CircularProgressIndicator(
                Modifier
                    .size(22.dp)
                    .semantics { contentDescription = "轨迹装载中" },
                color = AppColors.sub, strokeWidth = 2.dp,
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.Map, contentDescription = null,
                    modifier = Modifier.size(26.dp), tint = AppColors.sub)
                Spacer(Modifier.size(6.dp))
                Text("这趟的路线图没能读出来,里程和时间还在",
                    color = AppColors.sub, style = WtType.caption)
            }
        }
    }
}

/**
 * Shown while TrackStore has not loaded its track list yet; passing null to MapPlaceholder makes
 * it spin.
 */
@Composable
fun TrackDetailLoading(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("轨迹详情", onBack)
        Box(Modifier.padding(horizontal = 14.dp)) { MapPlaceholder(null) }
    }
}

/**
 * Shown once the track list is loaded but the id is not in it.
 */
@Composable
fun TrackGoneContent(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("轨迹详情", onBack)
        Text("这条轨迹已不在本机。", Modifier.padding(16.dp), color = AppColors.sub, fontSize = 13.sp)
    }
}

/**
 * Has no state of its own and defaults every callback, so it can be shown with only a track and
 * its points; all user actions go back to the caller.
 */
@Composable
fun TrackDetailContent(
    track: RecordedTrack, points: List<TrackPoint>?, onBack: () -> Unit = {},
    auditStatus: String? = null, onPublish: () -> Unit = {}, onOpenRoute: (String) -> Unit = {},
    onRename: () -> Unit = {}, onShare: () -> Unit = {},
    onSeek: (Long) -> Unit = {},
) {
    // Shared by the share button's enabled flag and its tint, so the grey icon always matches the
    // disabled state.
    val sharable = !points.isNullOrEmpty()
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("轨迹详情", onBack, trailing = {
            // 点加载完才可分享
            IconButton(onClick = onShare, enabled = sharable) {
                Icon(Icons.Filled.Share, contentDescription = "分享",
                    tint = if (sharable) AppColors.brand else AppColors.sub)
            }
        })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp)) {
            // 轨迹地图;没有点时给占位
            if (points.isNullOrEmpty()) {
                // Both null and empty points come here; MapPlaceholder itself tells loading apart
                // from unreadable.
                MapPlaceholder(points)
            } else {
                Box(
                    Modifier.fillMaxWidth().height(280.dp).clip(RoundedCornerShape(14.dp)),
                ) {
                    TrackMapView(points, Modifier.fillMaxSize(), markMaxSpeed = true)
                }
            }
            Spacer(Modifier.size(2.dp))
            // The whole title row is the rename target; its contentDescription is the title, and
            // the click label "改名" says what the tap does.
            Row(
                Modifier.fillMaxWidth()
                    .heightIn(min = 44.dp) // 整行可点改名,触控高度不低于 44dp
                    .clickable(onClickLabel = "改名", role = Role.Button) { onRename() }
                    .semantics { contentDescription = track.title }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(track.title, color = AppColors.ink, style = WtType.title.copy(fontWeight = FontWeight.Bold), modifier = Modifier.weight(1f))
                Spacer(Modifier.size(6.dp))
                Icon(Icons.Filled.Edit, null, tint = AppColors.brand, modifier = Modifier.padding(top = 2.dp).size(18.dp))
            }
            Text(Fmt.dayTime(track.createdAt), color = AppColors.sub, fontSize = 12.sp)
            Spacer(Modifier.size(12.dp))
            // 骑行六项:里程/用时/均速/最高/爬升/暂停
            RideSixStats(track.distanceM, track.durationS, track.avgSpeedKmh, track.maxSpeedKmh, track.ascentM, track.pauseCount)
            // 本轨迹的照片条,照片库修订号变化时重新判断
            val photoGen = TripPhotoStore.revision
            // Only whether photos exist is cached here; TripPhotoStrip reads the photos itself.
            val hasPhotos = remember(track.id, photoGen) { TripPhotoStore.list(track.id).isNotEmpty() }
            if (hasPhotos) {
                Spacer(Modifier.size(14.dp))
                // The tapped photo's stamp goes through onSeek to shareSeek, which opens the share
                // card at that time.
                TripPhotoStrip(track.id, null, { onSeek(it.stamp) }) // 点照片按拍摄时间打开分享卡
            }
            // 海拔剖面 + 累计爬升
            ElevationCard(points, track.ascentM, 14.dp)
            if (!points.isNullOrEmpty()) RideMotionSection(points, 14.dp)
            Spacer(Modifier.size(12.dp))
            if (track.published) {
                PublishedCard(track, auditStatus, onOpenRoute)
            } else {
                Text("原始完整轨迹仅你可见。发布到社区前将自动处理:隐去起终点各 400 米(隐私保护)· 智能提取弯道/风景/海拔标签 · 规整里程后公开。", color = AppColors.sub, style = WtType.caption)
                Spacer(Modifier.size(10.dp))
                // 发布前质量评估:不通过时给出原因,否则显示发布按钮
                val verdict = remember(track.id, points) {
                    points?.takeIf { it.isNotEmpty() }?.let {
                        // The track's stored elevation source is passed along, so the assessment
                        // can depend on where the heights came from.
                        TrackPublishReady.evaluate(it, ElevSource.of(track.elevSource))
                    }
                }
                // Only a Blocked outcome carries a reason; every other outcome, or null, falls
                // through to the publish button.
                val blockedReason = (verdict as? TrackPublishReady.Outcome.Blocked)?.reason
                if (blockedReason != null) VerdictCard(blockedReason)
                else WildPrimaryButton("发布到社区", onPublish, enabled = !points.isNullOrEmpty())
            }
            Spacer(Modifier.size(24.dp))
        }
    }
}

@Composable
private fun PublishedCard(track: RecordedTrack, auditStatus: String?, onOpenRoute: (String) -> Unit) {
    WtCard {
        // 审核状态对应的文案与颜色
        val (label, color) = when (auditStatus) {
            "pending" -> "审核中" to AppColors.warn
            "rejected", "limited" -> "未通过" to AppColors.danger
            "approved" -> "已发布" to AppColors.brand
            else -> "已提交" to AppColors.sub // 状态未知
        }
        Row(verticalAlignment = Alignment.CenterVertically) { Chip(label, color, filled = true) }
        Spacer(Modifier.size(6.dp))
        when (auditStatus) {
            "approved" -> {
                val rid = track.publishedRouteId
                // Only clickable when a route id exists; without one the text still shows but does
                // nothing.
                Text("已在「发现」展示,点开看看", modifier = if (rid != null) Modifier.clickable { onOpenRoute(rid) } else Modifier, color = AppColors.brand, fontSize = 12.sp)
            }
            "rejected", "limited" -> Text("未通过审核,原因见「消息」", color = AppColors.sub, fontSize = 12.sp)
            else -> Text("审核通过后会出现在「发现」,结果会通知你", color = AppColors.sub, fontSize = 12.sp)
        }
        // 「发现」里展示的公开名,与本地标题不同时才显示
        val discover = discoverName(track)
        // discoverName gives null unless the track is published and its public title is non-blank
        // and differs from the local title.
        if (discover != null) {
            Spacer(Modifier.size(6.dp))
            Text("「发现」里的名字:$discover", color = AppColors.ink, style = WtType.body)
        }
        // The route line needs both place names; if either is missing the whole line is left out.
        if (track.startName != null && track.endName != null) {
            Spacer(Modifier.size(6.dp))
            Text("${track.startName} → ${track.endName}", color = AppColors.ink, style = WtType.body)
        }
        // 发布里程:截去起终点后的口径
        track.publishedDistanceM?.let { pd ->
            Spacer(Modifier.size(4.dp))
            // Shows the published distance, which can be shorter than the raw distance in the
            // stats above.
            Text("发布里程 ${Fmt.rideKm(pd)}(截断起终点后)", color = AppColors.sub, style = WtType.caption)
        }
        track.tags?.takeIf { it.isNotEmpty() }?.let { tags ->
            Spacer(Modifier.size(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (tg in tags) Chip(tg)
            }
        }
        track.aiSummary?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.size(6.dp))
            Text(it, color = AppColors.sub, style = WtType.caption)
        }
        // 有 AI 生成内容时附说明
        if (!track.tags.isNullOrEmpty() || !track.aiSummary.isNullOrBlank() || discoverName(track) != null) {
            Spacer(Modifier.size(6.dp))
            NoteWithIcon(Icons.Filled.AutoAwesome, AI_NOTE_PUBLISHED)
        }
        // 原始轨迹与时速的隐私说明
        Spacer(Modifier.size(4.dp))
        NoteWithIcon(Icons.Filled.Speed,
            "原始完整轨迹仍只有你自己看得到;时速等信息分享时默认隐藏。")
    }
}

/** 小图标加一行弱色说明文字 */
@Composable
private fun NoteWithIcon(icon: ImageVector, text: String) {
    // Top-aligned and nudged down 2dp so the 13dp icon sits beside the first line of text that
    // wraps.
    Row(verticalAlignment = Alignment.Top) {
        Icon(icon, null, tint = AppColors.sub, modifier = Modifier.padding(top = 2.dp).size(13.dp))
        Spacer(Modifier.size(4.dp))
        Text(text, color = AppColors.sub, style = WtType.micro)
    }
}

/** 已发布轨迹的 AI 生成内容说明 */
const val AI_NOTE_PUBLISHED = "发布时由 AI 生成标题、标签与摘要,仅供参考;标题与标签可在发布前修改"

/** 「发现」里展示的公开名;未发布、为空或与本地标题相同时返回 null */
private fun discoverName(t: RecordedTrack): String? =
    t.publishedTitle?.takeIf { t.published && it.isNotBlank() && it != t.title }
