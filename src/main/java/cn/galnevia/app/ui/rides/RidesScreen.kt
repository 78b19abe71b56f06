/*
 * Builds the rides tab: the invite list with its cards and menus, the join-by-code sheet, and the
 * club tab. It also provides the create-ride form and the helpers those screens share.
 * `RidesScreen` owns the list state (`items`, `loading`, `error`) and gives `rememberRideActions`
 * event callbacks. These callbacks either patch that list in place or reload it. Opening a ride
 * always stores the invite in `RidePageSeed` first and then calls `onAddRally`. `CreateRideDialog`
 * keeps every form field in its own state. The point picker, the date/time dialog and
 * `RouteLinkSheet` write their picks back into that state, and `submit` validates the fields
 * before posting.
 */
package cn.galnevia.app.ui.rides

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ClubCopy
import cn.galnevia.app.data.CreateRideBody
import cn.galnevia.app.data.FillRideCoordsBody
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyPrefill
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.ui.clubs.ClubHomeState
import cn.galnevia.app.ui.clubs.ClubsRoute
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.rally.RallyJoinSheet
import cn.galnevia.app.ui.theme.AppColors
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * 约伴首页:约伴列表(下拉刷新、卡片、菜单动作)、「发起约伴」「输集结码」,以及俱乐部模式。
 * 点卡片或输码加入都经 [onAddRally] 压入约伴页。
 */
@Composable
fun RidesScreen(
    onNeedLogin: () -> Unit,
    onAddRally: (String, String, RallyPrefill) -> Unit,
    autoOpenRideDetailId: String?,
    onAutoOpenDetailConsumed: () -> Unit,
    clubHomeState: ClubHomeState,
    onOpenClub: (String) -> Unit,
    onCreateClub: () -> Unit,
    onMemberThenCreate: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<RideInvite>>(emptyList()) }
    // Starts true, so the first frame shows the spinner before the loading effect has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<ApiFailure?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    // This is the only screen flag kept across rotation; the list, errors and open sheets are
    // rebuilt.
    val clubTab = rememberSaveable { mutableStateOf(false) }
    // A one-shot request flag. `startCreateClub` sets it from a coroutine, and the
    // `LaunchedEffect` below turns it into a single `onMemberThenCreate` call.
    val clubMemberAsk = remember { mutableStateOf(false) }
    var joining by remember { mutableStateOf(false) }
    // Read on every composition. When off, the club title is hidden and the club route is never
    // shown, even if `clubTab` is still true.
    val clubsOn = RemoteConfig.clubsEnabled
    // Interest changes patch only the invite with the matching id. Deletion removes one invite by
    // id. Blocking removes every invite from that initiator. Only `onChanged` goes back to the
    // server, via `reloadInvites` in the screen scope.
    val handle = rememberRideActions(
        onNeedLogin,
        RideActionEvents(
            onInterest = { id, count, mine ->
                items.value = items.value.map { if (it.id == id) it.copy(interestedCount = count, myInterested = mine) else it }
            },
            onChanged = { scope.launch { reloadInvites(context, items, loading, error) } },
            onDeleted = { id -> items.value = items.value.filterNot { it.id == id } },
            onBlocked = { uid -> items.value = items.value.filterNot { it.initiatorUserId == uid } },
        ),
    )
    // The seed is stored before navigating, so the rally page gets the full invite. The prefill
    // carries the meet time and whether a route is linked (`routeId` is non-null).
    fun open(ride: RideInvite) {
        RidePageSeed.put(ride)
        onAddRally(ride.id, ride.title, RallyPrefill(ride.meetTime, ride.routeId != null))
    }
    // Keyed on `Unit`, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) { loadRides(context, items, loading, error) }
    // Re-runs whenever the id changes, and does nothing for null. The page opens with an empty
    // title and a default prefill because no list entry is used. The consumed callback is then
    // called so the caller can clear the id.
    LaunchedEffect(autoOpenRideDetailId) {
        val id = autoOpenRideDetailId ?: return@LaunchedEffect
        onAddRally(id, "", RallyPrefill())
        onAutoOpenDetailConsumed()
    }
    // The flag is cleared before the callback runs. Clearing it restarts this effect with false,
    // which is a no-op, so the callback fires exactly once per request.
    LaunchedEffect(clubMemberAsk.value) { if (clubMemberAsk.value) { clubMemberAsk.value = false; onMemberThenCreate() } }

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 12.dp, top = 12.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("约伴", color = if (clubTab.value) AppColors.sub else AppColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { clubTab.value = false })
            if (clubsOn) Text("俱乐部", color = if (clubTab.value) AppColors.ink else AppColors.sub, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 16.dp).clickable { clubTab.value = true })
            Box(Modifier.weight(1f))
            // Entering a join code requires login; logged-out users are sent to login instead.
            TextButton(onClick = { if (ProfileStore.isLoggedIn()) joining = true else onNeedLogin() }) { Text(ClubCopy.JOIN_CODE) }
            RidesHeaderRow(clubTab.value, clubHomeState, onNeedLogin, onCreateClub, scope, handle, clubMemberAsk)
        }
        Box(Modifier.weight(1f)) {
            if (clubTab.value && clubsOn) {
                ClubsRoute(clubs = clubHomeState, onBack = { clubTab.value = false }, onOpen = onOpenClub, onCreate = {
                    startCreateClub(onNeedLogin, clubHomeState, onCreateClub, scope, clubMemberAsk)
                })
            } else {
                // Each ride is drawn as a `RideCard` whose tap goes through `open`, so seeding
                // happens the same way for every card.
                RidesPullToRefreshContent(loading, error, items, clubHomeState, clubsOn, clubTab, scope, context) { ride ->
                    RideCard(ride, handle) { open(ride) }
                }
            }
        }
    }
    // A successful join closes the sheet and opens the rally with only the meet time in the
    // prefill.
    if (joining) RallyJoinSheet(
        onDismiss = { joining = false },
        onJoined = { rideId, title, meetTime -> joining = false; onAddRally(rideId, title, RallyPrefill(meetTime)) },
        onLogin = onNeedLogin,
    )
    RideActionsHost(handle)
}

/** 一张约伴卡:正文、菜单;点卡片打开约伴页。 */
@Composable
private fun RideCard(ride: RideInvite, handle: RideActionsHandle, onOpen: () -> Unit) {
    // Rebuilt whenever the ride object changes, for example when an interest patch replaces it
    // with a copy.
    val a = remember(ride) { handle.actionsFor(ride) }
    // Keyed by id rather than by ride, so an open menu stays open while that ride's data is
    // patched.
    val menu = remember(ride.id) { mutableStateOf(false) }
    WtCard(Modifier.fillMaxWidth().clickable(onClick = onOpen), padding = 14.dp) {
        // A card is full if the server says so, or if there is a positive capacity that has been
        // reached. For example, capacity 5 with 5 interested is full. Capacity 0 means unlimited
        // and is never full by count. Missing report-user or block actions become no-ops.
        RideCardContent(
            ride, ride.isOver, menu, a.fillMeet, a.fillEnd, a.linkRoute, a.delete, a.report,
            a.reportUser ?: {}, a.block ?: {}, a.interest,
            full = ride.rallyFull == true || (ride.capacity > 0 && ride.interestedCount >= ride.capacity),
        )
    }
}

/** GET v1/rides 装入列表;失败记下原因(已有列表时保留旧列表)。 */
suspend fun loadRides(
    ctx: Context,
    items: MutableState<List<RideInvite>>,
    loading: MutableState<Boolean>,
    error: MutableState<ApiFailure?>,
) {
    // The spinner shows only while nothing is on screen yet.
    if (items.value.isEmpty()) loading.value = true
    // On success the error is cleared. On failure `items` is left untouched, so a list already on
    // screen stays visible under the error.
    try {
        items.value = Api.service.rides().items
        error.value = null
    } catch (e: Exception) {
        error.value = apiFailure(e, "没能加载约伴,请稍后重试")
    } finally {
        // Runs on success and failure alike, so a refresh that never set the spinner still leaves
        // it off.
        loading.value = false
    }
}

/** 刷新入口(下拉 / 动作之后)用的同一次加载。 */
suspend fun loadInvites(
    ctx: Context,
    items: MutableState<List<RideInvite>>,
    loading: MutableState<Boolean>,
    error: MutableState<ApiFailure?>,
) = loadRides(ctx, items, loading, error)

/** 空列表:插画、俱乐部引导与底部合规说明。 */
@Composable
internal fun BoxWithConstraintsScope.RidesEmptyContent(clubs: ClubHomeState, clubsOn: Boolean, clubTab: MutableState<Boolean>) {
    with(RidesBoxContent(clubs, clubsOn, clubTab)) { invoke() }
}

/** 列表底部的合规说明。 */
@Composable
internal fun RidesComplianceNote(modifier: Modifier = Modifier) {
    Text(
        "公开广播 · 平台不提供私信/撮合。请自行核实信息,线下注意安全与合规。",
        color = AppColors.sub, fontSize = 11.sp, modifier = modifier.padding(horizontal = 22.dp, vertical = 12.dp),
    )
}

/** 俱乐部「创建」:未登录去登录;会员直接创建,否则先看会员页。 */
fun startCreateClub(
    onNeedLogin: () -> Unit,
    clubs: ClubHomeState,
    onCreateClub: () -> Unit,
    scope: CoroutineScope,
    clubMemberAsk: MutableState<Boolean>,
) {
    // The login check runs before any coroutine starts, so logged-out users never trigger a
    // membership refresh.
    if (!ProfileStore.isLoggedIn()) { onNeedLogin(); return }
    scope.launch {
        // The checking flag is reset in `finally` even if the refresh throws. In that case the
        // exception escapes the coroutine and neither branch below runs. Paid members go straight
        // to creation; everyone else raises `clubMemberAsk`.
        clubs.checkingMember = true
        try { MembershipStore.refresh() } finally { clubs.checkingMember = false }
        if (MembershipStore.isPaid()) onCreateClub() else clubMemberAsk.value = true
    }
}

/** 发车时间的显示格式。 */
internal val shareTimeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA)

/** 发起约伴表单:标题、集合点、目的地、发车时间、人数、备注、关联路线;提交 POST v1/rides。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateRideDialog(onDismiss: () -> Unit, onCreated: (RideInvite) -> Unit, prefill: RideInvite? = null) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(prefill?.title ?: "") }
    // Holds which point is being picked. "meet" means the meet point, any other non-null value
    // means the destination, and null means no picker is open.
    val picking = remember { mutableStateOf<String?>(null) }
    val pickingDate = remember { mutableStateOf(false) }
    // 0 means no limit, as shown by `CapacityStepper`.
    val cap = remember { mutableIntStateOf(prefill?.capacity ?: 0) }
    val note = remember { mutableStateOf(prefill?.note ?: "") }
    val linkingRoute = remember { mutableStateOf(false) }
    val meet = remember { mutableStateOf(prefill?.meetPoint ?: "") }
    val meetLat = remember { mutableStateOf(prefill?.meetLat) }
    var meetLon by remember { mutableStateOf(prefill?.meetLon) }
    val end = remember { mutableStateOf(prefill?.endPoint ?: "") }
    val endLat = remember { mutableStateOf(prefill?.endLat) }
    var endLon by remember { mutableStateOf(prefill?.endLon) }
    // Always starts unset, even with a prefill. If no time is picked, the body sends a null
    // `meetTime`.
    val meetAt = remember { mutableStateOf<LocalDateTime?>(null) }
    val routeTitle = remember { mutableStateOf(prefill?.routeTitle ?: "") }
    var routeId by remember { mutableStateOf(prefill?.routeId) }
    val err = remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    // Recomputed on each composition against the current clock; an unset time never counts as
    // past.
    val meetInPast = meetAt.value?.isBefore(LocalDateTime.now()) == true

    // Checks run in order (title, meet point, time), and the first failure sets `err` and stops.
    // `submitting` disables the confirm button until the request ends.
    fun submit() {
        val t = title.value.trim()
        when {
            t.isEmpty() -> { err.value = "写个标题吧"; return }
            meet.value.isBlank() -> { err.value = "集合点不能空着"; return }
            meetInPast -> { err.value = "发车时间不能早于现在"; return }
        }
        submitting = true
        err.value = null
        scope.launch {
            try {
                // Strings are trimmed and a blank note is sent as null. The local meet time is
                // converted through the system zone into a UTC ISO instant. For example, 08:00 in
                // a UTC+8 zone becomes 00:00Z on the same day.
                val ride = Api.service.createRide(
                    CreateRideBody(
                        title = t,
                        initiatorNickname = ProfileStore.nickname,
                        meetPoint = meet.value.trim(),
                        meetLat = meetLat.value, meetLon = meetLon,
                        endPoint = end.value.trim(),
                        endLat = endLat.value, endLon = endLon,
                        meetTime = meetAt.value?.atZone(ZoneId.systemDefault())?.toInstant()?.toString(),
                        capacity = cap.intValue,
                        routeId = routeId,
                        note = note.value.trim().ifEmpty { null },
                    )
                )
                // The created ride is seeded before `onCreated`, so whatever opens next already
                // has the full invite.
                RidePageSeed.put(ride)
                onCreated(ride)
            } catch (e: Exception) {
                // Failures keep the dialog open with a message; `finally` re-enables the button on
                // both paths.
                err.value = apiErrMsg(e, "没发出去,请稍后重试")
            } finally {
                submitting = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("发起约伴") },
        text = {
            CreateRideDialogContent(title, picking, meetInPast, pickingDate, cap, note, linkingRoute, meet, meetLat, end, endLat, meetAt, routeTitle, err)
        },
        confirmButton = { TextButton(onClick = ::submit, enabled = !submitting) { Text(if (submitting) "正在发起…" else "发起") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
    picking.value?.let { which ->
        val isMeet = which == "meet"
        // Confirming sets the name and both coordinates, then closes the picker. A plain name
        // clears the coordinates so stale ones don't stay attached to a new name. The picker's own
        // `onDismiss` closes it afterwards.
        RidePointPicker(
            title = if (isMeet) "集合点" else "目的地",
            onDismiss = { picking.value = null },
            onConfirm = { lat, lon, name ->
                picking.value = null
                if (isMeet) { meet.value = name; meetLat.value = lat; meetLon = lon } else { end.value = name; endLat.value = lat; endLon = lon }
            },
            onPlainName = { name ->
                if (isMeet) { meet.value = name; meetLat.value = null; meetLon = null } else { end.value = name; endLat.value = null; endLon = null }
            },
            placeholder = if (isMeet) "搜集合点(如:临安城东加油站)" else "搜目的地(如:千岛湖码头)",
            prefillName = if (isMeet) meet.value else end.value,
            coordinateRequired = false,
        )
    }
    // Both picker states live only while the dialog is shown, so each opening starts at today,
    // 08:00.
    if (pickingDate.value) {
        val date = rememberDatePickerState(initialSelectedDateMillis = System.currentTimeMillis())
        val time = rememberTimePickerState(initialHour = 8, initialMinute = 0, is24Hour = true)
        // The date picker reports the selected day as midnight UTC. Reading it in UTC keeps the
        // calendar day unshifted, whereas a local zone west of UTC would move it to the previous
        // day. The picked hour and minute are then attached as local time.
        DatePickerDialog(
            onDismissRequest = { pickingDate.value = false },
            confirmButton = {
                TextButton(onClick = {
                    pickingDate.value = false
                    val day = Instant.ofEpochMilli(date.selectedDateMillis ?: System.currentTimeMillis()).atZone(ZoneId.of("UTC")).toLocalDate()
                    meetAt.value = day.atTime(time.hour, time.minute)
                }) { Text("好") }
            },
            dismissButton = { TextButton(onClick = { pickingDate.value = false }) { Text("取消") } },
        ) {
            Column {
                DatePicker(date, showModeToggle = false)
                TimePicker(time, Modifier.padding(horizontal = 16.dp))
            }
        }
    }
    // The sheet starts from the current route and meet coordinates. An empty returned id clears
    // the route link.
    if (linkingRoute.value) {
        RouteLinkSheet(
            target = RouteLinkTarget.Compose(routeId, meetLat.value, meetLon),
            onDismiss = { linkingRoute.value = false },
            onPicked = { id, name -> linkingRoute.value = false; routeId = id.ifEmpty { null }; routeTitle.value = name },
        )
    }
}

/** 表单里的一行地点 / 时间:名称、有坐标的绿勾、提示;点整行去选。 */
@Composable
internal fun PointRow(label: String, value: String, gps: Boolean, hint: String? = null, warn: String? = null, onPick: () -> Unit) {
    // The whole row is the tap target. An empty value shows the hint, or a default prompt, in the
    // muted colour. The check icon appears only when `gps` is set.
    Column(Modifier.fillMaxWidth().clickable(onClick = onPick).padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = AppColors.sub, fontSize = 13.sp, modifier = Modifier.weight(0.3f))
            Text(value.ifEmpty { hint ?: "点这里选" }, color = if (value.isEmpty()) AppColors.sub else AppColors.ink, fontSize = 14.sp, modifier = Modifier.weight(0.7f))
            if (gps) Icon(Icons.Filled.CheckCircle, contentDescription = "有坐标", tint = AppColors.brand, modifier = Modifier.size(16.dp))
        }
        warn?.let { Text(it, color = AppColors.warnDeep, fontSize = 11.sp) }
    }
}

/** 人数上限:0 = 不限。 */
@Composable
internal fun CapacityStepper(value: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("人数上限", color = AppColors.sub, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Keeps the value within 0..99. Minus is disabled at 0 (unlimited), and plus stops at 99.
        IconButton(onClick = { onChange((value - 1).coerceAtLeast(0)) }, enabled = value > 0) { Icon(Icons.Filled.Remove, contentDescription = "少一人") }
        Text(if (value == 0) "不限" else "$value 人", color = AppColors.ink, fontSize = 14.sp)
        IconButton(onClick = { onChange((value + 1).coerceAtMost(99)) }) { Icon(Icons.Filled.Add, contentDescription = "多一人") }
    }
}

/** 选点:搜索选一个有坐标的地点;不强制坐标时也可只写名字。 */
@Composable
fun RidePointPicker(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: (Double, Double, String) -> Unit,
    onPlainName: (String) -> Unit,
    placeholder: String,
    prefillName: String,
    prefillReason: String? = null,
    emptyNameError: (String) -> String = RallyCopyFill::fillEmpty,
    coordinateRequired: Boolean,
) {
    // Pre-filled only when coordinates are optional. It is remembered once, so later changes to
    // `prefillName` don't reset what was typed.
    val plain = remember { mutableStateOf(if (coordinateRequired) "" else prefillName) }
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.background(AppColors.card, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            RidePointPickerContent(prefillReason, coordinateRequired, plain, placeholder, prefillName, emptyNameError, null, onConfirm)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("取消") }
                // Sends the trimmed name and then dismisses. The button is disabled while the text
                // is blank.
                if (!coordinateRequired) TextButton(onClick = { onPlainName(plain.value.trim()); onDismiss() }, enabled = plain.value.isNotBlank()) { Text("只用这个名字") }
            }
        }
    }
}

private object RallyCopyFill {
    /**
     * Wraps the rally copy function in this file so it can serve as the function-reference default
     * for `emptyNameError`.
     */
    fun fillEmpty(query: String) = cn.galnevia.app.ui.rally.RallyCopy.fillEmpty(query)
}

/** 补坐标:PATCH v1/rides/{id},返回要给发起人看的结果。 */
internal suspend fun fillRideCoords(fill: RideCoordFill, lat: Double, lon: Double): String = try {
    // The PATCH body carries only the coordinate pair for the point being filled.
    val r = Api.service.fillRideCoords(
        fill.ride.id,
        if (fill.isMeet) FillRideCoordsBody(meetLat = lat, meetLon = lon) else FillRideCoordsBody(endLat = lat, endLon = lon),
    )
    val filled = if (fill.isMeet) r.meetFilled else r.endFilled
    // `ok == false` is checked first, then the per-point `filled` flag; null counts as not false.
    // For example, `ok = null` with `meetFilled = false` on the meet point gives the unchanged
    // text.
    when {
        r.ok == false -> cn.galnevia.app.ui.rally.RallyCopy.FILL_NOT_APPLIED
        filled == false -> cn.galnevia.app.ui.rally.RallyCopy.fillUnchanged(fill.isMeet)
        fill.isMeet -> cn.galnevia.app.ui.rally.RallyCopy.FILL_MEET_OK
        else -> cn.galnevia.app.ui.rally.RallyCopy.FILL_END_OK
    }
} catch (e: Exception) {
    // Every exception becomes a message, so callers always get a string back.
    apiErrMsg(e, cn.galnevia.app.ui.rally.RallyCopy.FILL_NOT_APPLIED)
}

/** 「删除活动」确认。 */
@Composable
fun RideDeleteConfirmDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除这条约伴?") },
        text = { Text("删除后想去的人会看不到它,这次集结也会一起结束。") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("删除", color = AppColors.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("先不") } },
    )
}

/** 删除失败的说明:集结进行中时不能删。 */
internal fun rideDeleteFailureText(e: Exception): String =
    if ((e as? HttpException)?.code() == 409) apiErrMsg(e, "集结进行中,先结束集结再删除")
    else apiErrMsg(e, "没删掉,请稍后再试")

/** 一句话结果提示。 */
@Composable
fun RideNoticeDialog(text: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
    )
}

/** 卡片上的一行:图标、标签、内容。 */
@Composable
internal fun InfoRow(icon: ImageVector, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(icon, contentDescription = null, tint = AppColors.sub, modifier = Modifier.size(14.dp))
        Text(label, color = AppColors.sub, fontSize = 13.sp)
        Text(value, color = AppColors.ink, fontSize = 13.sp, maxLines = 1)
    }
}

/** 小号图标 + 文字。 */
@Composable
internal fun Meta(icon: ImageVector, text: String, color: Color = AppColors.sub) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(13.dp))
        Text(text, color = color, fontSize = 12.sp, maxLines = 1)
    }
}

/** 卡片底部的胶囊按钮;[onClick] 为 null 时不可点。 */
@Composable
internal fun PrimaryPill(text: String, bg: Color, fg: Color, onClick: (() -> Unit)?) {
    // Background, click and padding are applied in that order, so the padded area is drawn and
    // tappable. A null `onClick` leaves only the look.
    Text(
        text, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(bg, RoundedCornerShape(16.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 7.dp),
    )
}

/** 卡片菜单项。 */
@Composable
internal fun ColumnScope.RideMenuItems(
    ride: RideInvite,
    onFillMeet: (() -> Unit)?,
    menu: MutableState<Boolean>,
    onFillEnd: (() -> Unit)?,
    onLinkRoute: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
    onReportUser: (() -> Unit)?,
    onBlock: (() -> Unit)?,
) {
    with(RideMenuContent(ride, onFillMeet, menu, onFillEnd, onLinkRoute, onDelete, onReport, onReportUser, onBlock)) { Content() }
}

/** 发起人头像条;[tap] 打开骑手卡片。 */
@Composable
internal fun RideCardAvatarContent(ride: RideInvite, tap: Modifier = Modifier) = RideCardRow(ride).Content(tap)

/** 「关联路线」或已关联时「更换路线」。 */
@Composable
internal fun linkRouteLabel(ride: RideInvite) = Text(if (ride.routeId.isNullOrEmpty()) "关联路线" else "更换路线")

/** 「拉黑」带上发起人昵称。 */
@Composable
internal fun blockLabel(ride: RideInvite) = Text(if (ride.initiatorNickname.isBlank()) "拉黑" else "拉黑「${ride.initiatorNickname}」")

/** 发起人性别标签;未填不显示。 */
internal fun genderBadge(gender: String): String? = when (gender) {
    "male" -> "男"
    "female" -> "女"
    else -> null
}

/** 距离标签。 */
internal fun distLabel(km: Double): String = Fmt.awayLabel(km) ?: Fmt.kmFine((km * 1000).roundToInt())

/** 卡片上的集合时间。 */
internal fun fmtTime(iso: String): String = Fmt.dayTimeCn(iso)

/** 约伴页保存 / 恢复已载入的约伴(JSON)。 */
internal val rideInviteSaver: Saver<RideInvite?, String> = Saver(
    save = { ride -> ride?.let { Api.json.encodeToString(RideInvite.serializer(), it) } ?: "" },
    restore = { raw -> raw.takeIf { it.isNotEmpty() }?.let { runCatching { Api.json.decodeFromString(RideInvite.serializer(), it) }.getOrNull() } },
)
