/*
 * Builds the body of the route detail screen: a map, route facts, ratings, check-ins and comments
 * in one scrolling column, with a fixed footer holding the check-in button and the primary ride
 * button. Nearly all interaction state is remembered with the route id as key, so opening a
 * different route resets it. Helper functions receive these MutableState holders and write results
 * back into them after their coroutine work. The primary button either opens the off-road entry
 * layer, shows a toast when no segment plan can be built, or opens a replicate choice sheet that
 * leads to startRun, startRunJoined or a start picker. Dialogs and sheets are declared after the
 * layout and appear while their holder is non-null or true.
 */
package cn.galnevia.app.ui.detail

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.AlongRequest
import cn.galnevia.app.data.Checkin
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.Footprint
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RouteAttr
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.orNullIfEmpty
import cn.galnevia.app.navi.NearestJoin
import cn.galnevia.app.navi.ReplicateApproach
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.ButtonPair
import cn.galnevia.app.ui.common.PairButton
import cn.galnevia.app.ui.common.ReportReasonDialog
import cn.galnevia.app.ui.common.RoutePhotosStrip
import cn.galnevia.app.ui.common.StatItem
import cn.galnevia.app.ui.common.StatStrip
import cn.galnevia.app.ui.common.UserReportDialog
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.isLandscape
import cn.galnevia.app.ui.discover.RouteAttrLine
import cn.galnevia.app.ui.discover.RouteNoLine
import cn.galnevia.app.ui.me.RiderCardTap
import cn.galnevia.app.ui.nav.AlongRowsCard
import cn.galnevia.app.ui.nav.OffroadLayer
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.theme.color

/**
 * The caller owns dialogText, and many paths here write prompts into it. onStart is only handed on
 * to the start helpers and is never called directly in this body. onAlongTap is forwarded to the
 * along-route card.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun DetailBody(
    detail: RouteDetail, onLogin: () -> Unit, dialogText: MutableState<String?>,
    onStart: (SegmentPlan, () -> Unit) -> Unit,
    onAlongTap: () -> Unit,
) {
    // The context is used for toasts and is passed to the rating, blocking, check-in and start
    // helpers.
    val context = LocalContext.current
    // Every network helper below launches work in this scope, which is tied to this composition.
    val scope = rememberCoroutineScope()
    // 横屏：左地图·右详情可滚；竖屏：地图在上、底栏固定
    val landscapeUi = isLandscape()
    // This is not keyed by the route id, unlike the state below it.
    val scroll = rememberScrollState()
    // 以下各互动状态按当前路线 id 重置
    val rid = detail.id
    // The same holder goes to the author line and to the start helpers, so any change they make to
    // the count shows up in the author line.
    val trailCount = remember(rid) { mutableIntStateOf(detail.replicateCount) }
    val checkinCount = remember(rid) { mutableIntStateOf(detail.checkinCount) }
    // While this is true, both footer buttons are disabled. It is handed to CheckinConfirmButton.
    val starting = remember(rid) { mutableStateOf(false) }
    // 点赞/点踩
    val likes = remember(rid) { mutableIntStateOf(detail.likeCount ?: 0) }
    val dislikes = remember(rid) { mutableIntStateOf(detail.dislikeCount ?: 0) }
    // The rating is 1 for liked, -1 for disliked and 0 for neither. This is how the buttons below
    // decide which icon to show filled.
    val myRating = remember(rid) { mutableIntStateOf(detail.myRating ?: 0) }
    // This disables both opinion buttons while a rate call is running, so a second tap cannot
    // overlap it.
    val ratingBusy = remember(rid) { mutableStateOf(false) }
    // Setting this to true opens the check-in dialog further down.
    val checkinSheet = remember(rid) { mutableStateOf(false) }
    val checkinNote = remember(rid) { mutableStateOf("") }
    // Starts from the server flag. Once it is true, the check-in button shows the done label and
    // stays disabled.
    val checkedIn = remember(rid) { mutableStateOf(detail.checkedInByMe) }
    // 打卡列表
    val checkins = remember(rid) { mutableStateOf<List<Checkin>>(emptyList()) }
    // Declared as a delegated var, so the sheet callbacks can assign it directly. onPrimary sets
    // it, and each sheet path clears it.
    var choiceOpen by remember(rid) { mutableStateOf(false) }
    val startPicker = remember(rid) { mutableStateOf(false) }
    // Holds the join result, the chosen point and its index while the join confirmation is
    // pending. A non-null value shows JoinConfirmDialog.
    var joinPlan by remember(rid) { mutableStateOf<Triple<NearestJoin.Result, AiPlanPt, Int>?>(null) }
    // Only passed on to the start helpers and StartPickerSheet.
    val resolving = remember(rid) { mutableStateOf(false) }
    // Each of these report targets shows its matching report dialog while it is non-null.
    val reportComment = remember(rid) { mutableStateOf<Comment?>(null) }
    val reportCheckin = remember(rid) { mutableStateOf<Checkin?>(null) }
    val reportUserId = remember(rid) { mutableStateOf<String?>(null) }
    // This one is not keyed by the route id, so it is not reset on a route change.
    // CheckinConfirmButton receives it, and a non-null value shows the footprint dialog.
    val footprint = remember { mutableStateOf<Footprint?>(null) }
    // 途经点：按序转成规划点，没有途经点则为空
    val points = remember(rid) {
        // Waypoints come in seq order. For example, seq values 3, 1, 2 become the points for 1, 2,
        // 3.
        detail.waypoints?.sortedBy { it.seq }?.map {
            AiPlanPt(it.lat, it.lon, it.name)
        } ?: emptyList()
    }
    // 分段折线按道路等级上色；只取有 polyline 的段，按 seq 排
    val segmentPaths = remember(rid, detail.segments) {
        // Segments with a blank polyline are dropped. Each remaining one becomes a pair of its
        // polyline and the colour of its road class.
        detail.segments.sortedBy { it.seq }.mapNotNull { s ->
            if (s.polyline.isBlank()) null else s.polyline to s.roadClass.color()
        }
    }
    // 途经点名称：有途经点用其名称，否则退回 detail 自带
    val waypointNames = remember(rid) {
        // Falls back to detail.waypointNames when waypoints is null or empty. The result can be
        // null, which is why orEmpty is applied where it is used.
        detail.waypoints?.takeIf { it.isNotEmpty() }?.sortedBy { it.seq }?.map { it.name } ?: detail.waypointNames
    }
    LaunchedEffect(rid) {
        // If loadCheckins returns null, the list becomes empty instead of keeping stale data.
        checkins.value = loadCheckins(detail.id) ?: emptyList()
    }
    val comments = remember(rid) { mutableStateOf<List<Comment>>(emptyList()) }
    val commentDraft = remember(rid) { mutableStateOf("") }
    val commentPosting = remember(rid) { mutableStateOf(false) }
    val replyTo = remember(rid) { mutableStateOf<Comment?>(null) }
    val commentError = remember(rid) { mutableStateOf<String?>(null) }
    LaunchedEffect(rid) {
        // loadComments writes into the comments holder itself rather than returning a list.
        loadComments(detail, comments)
    }
    // 有轮廓或有分段时才画地图
    val canOutline = if (detail.showsOutline) detail.outline != null else segmentPaths.isNotEmpty() || detail.segments.isNotEmpty()
    // Wrapping the map in one lambda lets the landscape pane and the portrait column share it with
    // different modifiers.
    val mapItem = @Composable { m: Modifier ->
        DetailMapItem(detail, segmentPaths, points)(m)
    }
    // The map gets 220dp when it draws coloured segment paths instead of an outline, and 200dp
    // otherwise.
    val mapH = if (!detail.showsOutline && segmentPaths.isNotEmpty()) 220.dp else 200.dp

    Box(Modifier.fillMaxSize()) {
        // In landscape with a map, both children have weight 1f, so the map and the details each
        // take half the width. Otherwise the row holds only the detail column.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            if (landscapeUi && canOutline) {
                Box(Modifier.weight(1f).fillMaxHeight().padding(start = 14.dp, top = 8.dp, bottom = 12.dp)) {
                    mapItem(Modifier.fillMaxSize())
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // Weight 1f lets this column take the leftover height, which keeps the footer
                // pinned below the scrolling content.
                Column(
                    Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                // In portrait, the map scrolls away with the content instead of taking its own
                // pane.
                if (!landscapeUi && canOutline) {
                    mapItem(Modifier.fillMaxWidth().padding(horizontal = 14.dp).height(mapH))
                }
                // The off-road hint shows its text and a smaller note. It is skipped when the hint
                // is null.
                detail.offroadHint?.let { h ->
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(h.text, fontSize = 15.sp, color = AppColors.ink)
                        Text(h.note, fontSize = 12.sp, color = AppColors.sub)
                    }
                }

                Column(
                    Modifier.padding(horizontal = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // —— 标题 ——
                    Column {
                        Text(detail.title, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = AppColors.ink)
                        detail.routeNo?.let { RouteNoLine(it) }
                        detail.firstRide?.let { FirstRideLine(it) }
                    }
                    // —— 统计条 ——（里程·耗时·难度·分段）
                    val hm = Fmt.hm(detail.durationS)
                    // The stat order is fixed as distance, duration, difficulty, then segment
                    // count.
                    StatStrip(listOf(
                        StatItem(Fmt.kmValue(detail.distanceM), "里程", "km", AppColors.brand),
                        StatItem(hm, "耗时"),
                        StatItem(detail.difficulty.label, "难度", color = detail.difficulty.color()),
                        StatItem(detail.segments.size.toString(), "分段"),
                    ))

                    // —— 沿途 ——（按分段请求）
                    val alongRequests = remember(rid, detail.segments) {
                        // Unlike segmentPaths, this keeps one request per segment in seq order,
                        // including segments whose polyline is blank.
                        detail.segments.sortedBy { it.seq }.map {
                            AlongRequest.Raw(it.polyline, it.distanceM, it.durationS)
                        }
                    }
                    AlongRowsCard(alongRequests, onAlongTap)

                    // —— 线路属性 ——（没有实测数据时显示）
                    val facts = detail.facts.orNullIfEmpty()
                    // When facts is null or empty, the attribute line is shown. Otherwise the
                    // facts card further down is shown, so exactly one of the two appears.
                    if (facts == null) {
                        RouteAttrLine(RouteAttr.detailLine(detail.curves, detail.surface))
                    }
                    if (detail.tags.isNotEmpty()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // At most the first five tags are shown.
                            for (t in detail.tags.take(5)) Tag(t)
                        }
                    }

                    // —— 路线图 ——
                    RoutePhotosStrip(detail.photos)

                    // —— 路线实测数据（有 facts 才显）——
                    facts?.let { RouteFactsCard(it) }

                    // —— AI 简介 ——
                    detail.aiBrief?.takeIf { it.isNotBlank() }?.let { brief ->
                        Column(
                            Modifier.fillMaxWidth()
                                .background(AppColors.brand.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.AutoAwesome, null, Modifier.size(14.dp), tint = AppColors.brand)
                                Text("路线简介", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = AppColors.brand)
                            }
                            Text(brief, fontSize = 13.sp, color = AppColors.ink, lineHeight = 19.sp)
                            // 说明文字为空串时不显示
                            (detail.aiNote ?: "以上简介由 AI 根据路线数据撰写,仅供参考;请以实地路况与交通法规为准。")
                                .takeIf { it.isNotEmpty() }
                                ?.let { Text(it, fontSize = 11.sp, color = AppColors.sub) }
                        }
                    }

                    // —— 分段 ——
                    if (detail.segments.isNotEmpty()) {
                        Card("分段") {
                            // A null name list is turned into an empty one for the segments
                            // column.
                            SegmentsColumn(detail, waypointNames.orEmpty())
                        }
                    }

                    // —— 路况 ——
                    detail.roadCondition?.takeIf { it.isNotBlank() }?.let {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.Info, null, Modifier.size(15.dp), tint = AppColors.sub)
                            Text(it, fontSize = 13.sp, color = AppColors.sub)
                        }
                    }

                    // —— 线路作者 ——（系统账号不可点开名片）
                    RiderCardTap(if (detail.authorIsSystem) null else detail.authorUserId, detail.authorLevelTitle) {
                        // The author line gets the live trail and check-in counts, so it reflects
                        // changes made by check-in or start without a reload.
                        DetailAuthorLine(detail, trailCount, checkinCount, it)
                    }

                    // —— 点赞 + 点踩 ——
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Tapping like again while already liked still sends direction 1. Its
                        // tooltip then reads as cancel, and rate decides the result from myRating.
                        val liked = myRating.intValue == 1
                        OpinionButton(
                            icon = if (liked) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp,
                            label = likes.intValue.toString(),
                            tooltip = if (liked) "取消赞" else "赞",
                            tint = if (liked) AppColors.brand else AppColors.sub,
                            enabled = !ratingBusy.value,
                        ) { rate(scope, ratingBusy, dialogText, detail, context, likes, dislikes, myRating, 1) }
                        // Dislike mirrors the like button, using -1 and the danger colour when
                        // active.
                        val disliked = myRating.intValue == -1
                        OpinionButton(
                            icon = if (disliked) Icons.Filled.ThumbDown else Icons.Outlined.ThumbDown,
                            label = dislikes.intValue.toString(),
                            tooltip = if (disliked) "取消踩" else "踩",
                            tint = if (disliked) AppColors.dangerDeep else AppColors.sub,
                            enabled = !ratingBusy.value,
                        ) { rate(scope, ratingBusy, dialogText, detail, context, likes, dislikes, myRating, -1) }
                        Spacer(Modifier.weight(1f))
                        // The summary text is recomputed from the live counts, so it updates as
                        // soon as rate changes them.
                        Text(reputationText(likes.intValue, dislikes.intValue), fontSize = 12.sp, color = AppColors.sub)
                    }

                    // —— 打卡 ——（举报需登录）
                    RecentCheckinsCard(
                        checkins.value, checkinCount.intValue,
                        { listedC ->
                            if (ProfileStore.isLoggedIn()) reportCheckin.value = listedC
                            else dialogText.value = "举报和拉黑需要登录后提交:一是便于我们核实处理,二是同一个人对同一内容只计一次举报,避免被恶意刷量。"
                        },
                        { uid -> reportUser(dialogText, reportUserId, uid) },
                    ) { c, uid ->
                        blockAuthor(scope, dialogText, detail, context, comments, checkins, uid, c.userNickname.ifBlank { "骑手" })
                    }

                    // —— 评论 ——
                    Card("评论 ${comments.value.size}") {
                        // The content object is built again on each recomposition. All of its
                        // state lives in the holders passed in, so nothing is lost.
                        CommentSectionContent(
                            commentDraft, onLogin, commentPosting, commentError, scope, detail, comments,
                            reportComment, dialogText, reportUserId, checkins, context,
                        ).Content()
                    }
                    Spacer(Modifier.size(8.dp))
                }
                } // end scroll column
                // 底栏：打卡 + 复刻/导航；输入法弹出时隐藏
                if (!WindowInsets.isImeVisible) {
                    Column(Modifier.fillMaxWidth().background(AppColors.card)) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(AppColors.line))
                        Column(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                        ) {
                            val checkLabel = if (checkedIn.value) "已打卡" else "打卡"
                            // Whether the surface is off-road decides both the primary label and
                            // what onPrimary does.
                            val offroad = detail.isOffroadSurface()
                            val doLabel = if (offroad) "导航到入口"
                                else "一键复刻 · 照着这骑"
                            // The note is cleared every time the dialog opens, so a cancelled
                            // draft does not carry over.
                            val onCheckin = {
                                checkinNote.value = ""
                                checkinSheet.value = true
                            }
                            val onPrimary = {
                                if (offroad) {
                                    // 越野路线：导航到入口
                                    OffroadLayer.open(OffroadLayer.Target.RouteEntries(detail.id, detail.routeNo != null))
                                } else if (SegmentPlan.fromRouteDetail(detail) == null) {
                                    // 没有可跟的路线几何，无法直接导航
                                    Toast.makeText(context, "这条路线只有文字描述,没有可以照着走的路线图,暂时不能直接导航。你可以在「造路」规划一条同款体验的路线。", Toast.LENGTH_LONG).show()
                                } else {
                                    // Opening the choice sheet is the only way from here to
                                    // startRun or startRunJoined.
                                    choiceOpen = true
                                }
                            }
                            // Landscape uses a fixed-width check-in button beside a primary button
                            // that fills the rest. Portrait uses ButtonPair with weights 1 and 2.
                            if (landscapeUi) {
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // canCheck also lowers the border alpha from 0.35 to 0.15, so
                                    // the disabled state looks faded.
                                    val canCheck = !starting.value && !checkedIn.value
                                    OutlinedButton(
                                        onClick = onCheckin,
                                        modifier = Modifier.width(96.dp).height(56.dp),
                                        enabled = canCheck,
                                        shape = RoundedCornerShape(14.dp),
                                        colors = ButtonDefaults.outlinedButtonColors(
                                            containerColor = AppColors.brand.copy(alpha = 0.1f),
                                            contentColor = AppColors.brand,
                                            disabledContentColor = AppColors.sub,
                                        ),
                                        border = BorderStroke(1.dp, AppColors.brand.copy(alpha = if (canCheck) 0.35f else 0.15f)),
                                        contentPadding = PaddingValues(horizontal = 8.dp),
                                    ) { Text(checkLabel) }
                                    WildPrimaryButton(
                                        doLabel,
                                        onPrimary,
                                        Modifier.weight(1f),
                                        enabled = !starting.value,
                                        height = 56.dp,
                                    )
                                }
                            } else {
                                // The check-in button takes one third of the width and the primary
                                // button two thirds. The extra true is passed only to the primary
                                // entry.
                                ButtonPair(
                                    PairButton(checkLabel, 1f) { m ->
                                        OutlinedButton(
                                            onClick = onCheckin,
                                            modifier = m,
                                            enabled = !starting.value && !checkedIn.value,
                                        ) { Text(checkLabel) }
                                    },
                                    PairButton(doLabel, 2f, true) { m ->
                                        WildPrimaryButton(doLabel, onPrimary, m, enabled = !starting.value)
                                    },
                                    10.dp,
                                )
                            }
                        }
                    }
                }
            } // end Column center (detail + footer)
        } // end Row
    }

    // The sheet's callbacks, in order, are: dismiss; start from the current position at a chosen
    // point; open the start picker; and join the route at a nearest point. Each path that leaves
    // the sheet clears choiceOpen.
    if (choiceOpen) {
        ReplicateChoiceSheet(
            detail,
            { choiceOpen = false },
            { pt ->
                choiceOpen = false
                // The approach is always Here(true), together with the point the user picked.
                startRun(detail, context, onStart, scope, resolving, trailCount, ReplicateApproach.Here(true), pt)
            },
            {
                choiceOpen = false
                startPicker.value = true
            },
        ) { join, pt, idx ->
            // 环线直接接入；否则先弹确认
            if (join.loop) {
                choiceOpen = false
                startRunJoined(context, detail, onStart, scope, resolving, trailCount, join, pt)
            } else {
                joinPlan = Triple(join, pt, idx)
            }
        }
    }

    // Confirming clears both the pending join and the sheet, then starts the joined run.
    // Cancelling clears only the pending join, which returns the user to the still-open sheet.
    joinPlan?.let { (result, pt, idx) ->
        JoinConfirmDialog(idx, {
            joinPlan = null
            choiceOpen = false
            startRunJoined(context, detail, onStart, scope, resolving, trailCount, result, pt)
        }) { joinPlan = null }
    }

    if (startPicker.value) {
        // skipPartiallyExpanded opens the sheet fully. StartPickerSheet gets the startPicker
        // holder so it can close itself.
        ModalBottomSheet(
            onDismissRequest = { startPicker.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            StartPickerSheet(startPicker, detail, context, onStart, scope, resolving, trailCount)
        }
    }

    if (checkinSheet.value) {
        // Dismissing or cancelling only closes the dialog. The note stays until the next open
        // resets it.
        AlertDialog(
            onDismissRequest = { checkinSheet.value = false },
            confirmButton = {
                CheckinConfirmButton(
                    checkinSheet, starting, scope, checkinCount, detail, checkedIn, context,
                    checkins, dialogText, checkinNote, footprint,
                )
            },
            dismissButton = {
                TextButton(onClick = { checkinSheet.value = false }) { Text("取消") }
            },
            title = { Text("打卡") },
            text = {
                OutlinedTextField(
                    value = checkinNote.value,
                    onValueChange = { checkinNote.value = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }

    // Shown after a check-in sets the footprint. Acknowledging it clears the footprint.
    footprint.value?.let { fp ->
        AlertDialog(
            onDismissRequest = { footprint.value = null },
            confirmButton = {
                TextButton(onClick = { footprint.value = null }) { Text("好的") }
            },
            title = { Text("足迹") },
            text = { FootprintBody(fp) },
        )
    }

    // Every message in dialogText is shown with a login button. Confirming clears the message
    // before calling onLogin.
    dialogText.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { dialogText.value = null },
            confirmButton = {
                TextButton(onClick = {
                    dialogText.value = null
                    onLogin()
                }) { Text("去登录") }
            },
            dismissButton = {
                TextButton(onClick = { dialogText.value = null }) { Text("取消") }
            },
            title = { Text("提示") },
            text = { Text(msg) },
        )
    }

    // The dialog title is fixed to the check-in case. submitCheckinReport gets the holder so it
    // can clear it and update the list.
    reportCheckin.value?.let { c ->
        ReportReasonDialog("举报该打卡", { reportCheckin.value = null }) { reason ->
            submitCheckinReport(scope, reportCheckin, context, c, checkins, reason)
        }
    }

    // Works the same way as the check-in report, but uses the comment holder and the comment list.
    reportComment.value?.let { c ->
        ReportReasonDialog("举报该评论", { reportComment.value = null }) { reason ->
            submitCommentReport(scope, reportComment, context, c, comments, reason)
        }
    }

    // UserReportDialog does its own submission in the shared scope. Its dismiss callback clears
    // the user id.
    reportUserId.value?.let { uid ->
        UserReportDialog(uid, scope, { reportUserId.value = null })
    }
}
