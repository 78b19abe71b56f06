package cn.galnevia.app.ui.rally

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.MyRallySharing
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyAutoShare
import cn.galnevia.app.data.RallyShareOffOutbox
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.EntryRow
import cn.galnevia.app.ui.common.ErrorKind
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.SectionLabel
import cn.galnevia.app.ui.common.SwitchRow
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.common.failureOfKind
import cn.galnevia.app.ui.me.RiderCardPublicRow
import cn.galnevia.app.ui.onboarding.PolicyDialog
import cn.galnevia.app.ui.onboarding.PolicyDoc
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

// 隐私与权限:位置 / 通知 / 数据 / 系统权限 / 文档 五组入口。

@Composable
fun RallyPrivacyScreen(
    onBack: () -> Unit,
    onOpenLocationSharing: () -> Unit,
    onNotifications: () -> Unit = {},
    onCloudSync: () -> Unit = {},
    // 预览 / 测试注入开关态;null = 读取 RallyAutoShare 的持久化状态。
    initialAutoShare: Boolean? = null,
) {
    // Remembered once for the screen's lifetime, so a non-null initialAutoShare overrides the
    // stored flag and later stored changes are not re-read.
    var policyDoc by remember { mutableStateOf<PolicyDoc?>(null) }
    var autoShare by remember {
        mutableStateOf(initialAutoShare ?: RallyAutoShare.isOn(ProfileStore.accountId))
    }
    var autoShareHowTo by remember { mutableStateOf(false) }
    val ctx = LocalContext.current

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader(
            title = "隐私与权限",
            onBack = onBack,
        )
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── 位置 ──────────────────────────────────────────────────────────
            GroupLabel("位置")
            EntryRow(
                icon = Icons.Filled.LocationOn,
                title = "位置共享",
                subtitle = "集结中向队友共享位置 · 随时可关",
                onClick = onOpenLocationSharing,
            )
            val autoShareSub = if (autoShare) {
                "已开启 · 关闭后,再开启位置共享会重新弹出告知"
            } else {
                "未开启 · 在加入集结时的告知页勾选「以后加入集结时直接开启,不再询问」后出现"
            }
            SwitchRow(
                icon = Icons.Filled.MyLocation,
                title = "加入集结时自动共享位置",
                subtitle = autoShareSub,
                checked = autoShare,
                onCheckedChange = { on ->
                    if (!on) {
                        // Turning off takes effect at once and the local state follows. Turning on
                        // never writes the flag here, so the switch stays off and only the
                        // explanation dialog opens.
                        RallyAutoShare.clear() // 关 = 清标记 + 立即生效
                        autoShare = false
                    } else {
                        // 开启只能在某次集结的告知页勾选,这里只弹出说明,不写标记。
                        autoShareHowTo = true
                    }
                },
            )
            Text(
                "野径只在你加入某次集结并单独同意后,才会把你的位置提供给这支队伍的成员。不开启不影响其他功能。",
                color = AppColors.sub, fontSize = 12.sp,
            )

            // ── 通知 ──────────────────────────────────────────────────────────
            GroupLabel("通知")
            EntryRow(
                icon = Icons.Filled.NotificationsActive,
                title = "推送通知",
                subtitle = "推送哪些消息 · 随时可关",
                onClick = onNotifications,
            )
            Text(
                "推送不是任何功能的前提。关掉某一组后,这些消息不再推送到锁屏,但仍会保存在「消息」页。",
                color = AppColors.sub, fontSize = 12.sp,
            )

            // ── 数据 ──────────────────────────────────────────────────────────
            GroupLabel("数据")
            EntryRow(
                icon = Icons.Filled.Cloud,
                title = "云端同步",
                trailing = { CloudSyncBadge() },
                onClick = onCloudSync,
            )
            // The public rider card row is shown only for a logged-in account; logged-out users
            // skip straight to system permissions.
            if (ProfileStore.isLoggedIn()) {
                RiderCardPublicRow()
            }

            // ── 系统权限:跳到本应用的系统设置页 ─────────────────────────────
            GroupLabel("系统权限")
            EntryRow(
                icon = Icons.Filled.Settings,
                title = "定位、通知、麦克风等系统权限",
                subtitle = "在系统设置里管理",
                onClick = {
                    runCatching {
                        ctx.startActivity(
                            Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", ctx.packageName, null),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                },
            )

            // ── 文档 ──────────────────────────────────────────────────────────
            GroupLabel("文档")
            EntryRow(Icons.Filled.Description, "隐私政策", onClick = { policyDoc = PolicyDoc.PRIVACY })
            EntryRow(Icons.Filled.Article, "用户协议", onClick = { policyDoc = PolicyDoc.AGREEMENT })
        }
    }

    // Dismissing the dialog resets policyDoc to null, which removes it from composition.
    policyDoc?.let { PolicyDialog(it) { policyDoc = null } }

    // 自动共享没有独立的开启入口,说明需在某次集结的告知页勾选。
    if (autoShareHowTo) {
        AlertDialog(
            onDismissRequest = { autoShareHowTo = false },
            confirmButton = { TextButton(onClick = { autoShareHowTo = false }) { Text("知道了") } },
            title = { Text("先加入一次集结") },
            text = {
                Text(
                    "自动共享位置没有独立的开启入口:先加入任意一次集结,在确认位置共享的告知页勾选「以后加入集结时直接开启,不再询问」就会生效,以后每次加入将直接共享。",
                )
            },
        )
    }
}

@Composable
private fun GroupLabel(label: String) {
    Text(
        label,
        modifier = Modifier.padding(top = 4.dp),
        color = AppColors.sub,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// ── 位置共享 ─────────────────────────────────────────────────────────────────────────

/**
 * 位置共享 — 查看自己当前正在向哪支队伍共享位置,并可停止。
 *
 * 状态:
 *  1. loading
 *  2. 未登录(needLogin)
 *  3. 拉取失败(ErrorState,可重试)
 *  4. 正在停止(pendingOff 或停止请求仍在发件箱):可重试删除
 *  5. 未共享(mySharing == null)
 *  6. 已共享:状态卡 + 谁能看到你 + 停止共享 + 打开集结页
 */
@Composable
fun LocationSharingScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit = {},
    onOpenRide: (String) -> Unit = {},
    // 初始共享态;useCanned 时不请求后端。
    sharing: MyRallySharing? = null,
    useCanned: Boolean = false,
    // 强制按「正在停止」展示。
    pendingOff: Boolean = false,
    // 预览 / 测试:模拟刷新失败(首次加载之后)。
    cannedLoadFails: Boolean = false,
) {
    // Starts true unless canned, so the first frame shows the spinner instead of briefly rendering
    // "not sharing" from the null initial value.
    val loadingState = remember { mutableStateOf(!useCanned) }
    var loading by loadingState
    val sharingState = remember { mutableStateOf(sharing) }
    var mySharing by sharingState
    val needLoginState = remember { mutableStateOf(false) }
    var needLogin by needLoginState
    val failedState = remember { mutableStateOf<ApiFailure?>(null) }
    var failed by failedState
    val busyState = remember { mutableStateOf(false) }
    var actionBusy by busyState
    // 停止 / 重试删除的错误就地显示在按钮上方,不替换整屏。
    var actionError by remember { mutableStateOf<String?>(null) }
    // 区分首次加载与之后的刷新。
    val loadedOnceState = remember { mutableStateOf(false) }
    var loadedOnce by loadedOnceState
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        // loadedOnce is still false on this first call, so cannedLoadFails cannot fail the initial
        // load; only later retries and reloads see true.
        loadSharing(cannedLoadFails, useCanned, loadedOnce, { failed = it }, { needLogin = it }, { loading = it }, { mySharing = it })
        loadedOnce = true
    }

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("位置共享", onBack)

        // Branch order matters: loading hides everything, then needLogin, then failed. That is why
        // loadSharing must clear loading on every exit path.
        when {
            loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AppColors.brand)
                }
            }
            needLogin -> {
                Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Filled.AccountCircle,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = AppColors.warn,
                    )
                    Text(
                        "先登录才能查看",
                        color = AppColors.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "位置共享是按账号记录的 —— 登录后就能看到你在给哪支队共享,并随时关掉。",
                        color = AppColors.sub,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    WildPrimaryButton("去登录", onLogin, modifier = Modifier.padding(horizontal = 24.dp))
                }
            }
            failed != null -> ErrorState(
                failed!!,
                nightShell = true,
                onRetry = { scope.launch { loadSharing(cannedLoadFails, useCanned, loadedOnce, { failed = it }, { needLogin = it }, { loading = it }, { mySharing = it }) } },
            )
            else -> {
                val s = mySharing
                Column(
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // 停止请求尚未被服务器确认时按「已停止上报」展示。
                    val stopping = pendingOff || (s?.rideId?.let { RallyShareOffOutbox.contains(it) } ?: false)
                    // Stopping wins over a non-null s, so the card is greyed while deletion is
                    // pending.
                    val sharingOn = s != null && !stopping
                    val title = when {
                        // In the stopping branch a null or blank title falls back to the generic
                        // "已停止上报" text.
                        stopping -> s?.title?.takeIf { it.isNotBlank() }
                            ?.let { "已停止向《$it》上报" } ?: "已停止上报"
                        s != null -> "你正在向《${s.title ?: "一支队伍"}》共享位置"
                        else -> "你现在没有共享位置"
                    }
                    val detail = when {
                        stopping -> "服务器上你最后一个位置点会在网络恢复后删除。"
                        s != null -> "你随时可以在下面停止。"
                        else -> "没有任何人能看到你的位置。"
                    }
                    StatusCard(sharingOn = sharingOn, title = title, detail = detail)

                    if (stopping) {
                        actionError?.let {
                            Text(
                                it,
                                color = AppColors.danger,
                                fontSize = 13.sp,
                            )
                        }
                        WildPrimaryButton(
                            text = if (actionBusy) "正在重试…" else "重试删除",
                            enabled = !actionBusy,
                            onClick = {
                                actionBusy = true
                                actionError = null
                                scope.launch { retryDelete(s, cannedLoadFails, useCanned, loadedOnceState, failedState, needLoginState, loadingState, sharingState, busyState) }
                            },
                        )
                        // pendingDeletion takes precedence in WhatWeKeep, so sharingActive here
                        // only documents intent.
                        WhatWeKeep(sharingActive = false, pendingDeletion = true)
                    } else {
                        s?.let {
                            WhoCanSeeYouCard(
                                ctx = WhoCanSeeYouContext.WhileSharing,
                                ride = s.title,
                                others = othersSharing(s),
                                expiresHint = s.deadline?.let { d ->
                                    "你随时可以关闭;即使你什么都不做,最迟 ${Fmt.dayTimeCn(d)} 也会自动停止并删除你的位置。"
                                },
                                active = s.members.isNotEmpty(),
                            )
                        }
                        WhatWeKeep(sharingActive = s != null)
                        actionError?.let {
                            Text(
                                it,
                                color = AppColors.danger,
                                fontSize = 13.sp,
                            )
                        }
                        if (s != null) {
                            WildPrimaryButton(
                                text = if (actionBusy) "正在停止…" else "停止共享位置",
                                enabled = !actionBusy,
                                onClick = {
                                    actionBusy = true
                                    actionError = null
                                    scope.launch { stopSharing(s, cannedLoadFails, useCanned, loadedOnceState, failedState, needLoginState, loadingState, sharingState, busyState) }
                                },
                            )
                            Text(
                                "停止后,你已上报的位置会被立即删除,队友的地图上不会再有你。",
                                modifier = Modifier.fillMaxWidth(),
                                color = AppColors.sub,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                            )
                            // Without a rideId there is no ride page to open, so the button is
                            // omitted.
                            if (s.rideId != null) {
                                WildSecondaryButton("打开集结页", { onOpenRide(s.rideId) })
                            }
                        }
                    }
                }
            }
        }
    }
}

// 拉取当前共享状态:未登录 → needLogin;失败 → failed;
// cannedLoadFails 在首次加载之后模拟一次失败,useCanned 时不请求后端。
internal suspend fun loadSharing(
    cannedLoadFails: Boolean,
    useCanned: Boolean,
    loadedOnce: Boolean,
    setFailed: (ApiFailure?) -> Unit,
    setNeedLogin: (Boolean) -> Unit,
    setLoading: (Boolean) -> Unit,
    setMySharing: (MyRallySharing?) -> Unit,
) {
    // Checked before useCanned so canned previews can still simulate a refresh failure. On the
    // first load loadedOnce is false and this is skipped.
    if (cannedLoadFails && loadedOnce) {
        setFailed(failureOfKind(ErrorKind.OTHER, "暂时查不到共享状态,请稍后重试"))
        return
    }
    // Canned mode never touches loading; it was already initialised to false for this case.
    if (useCanned) return
    if (!ProfileStore.isLoggedIn()) {
        // loading must be cleared too, or the spinner branch would keep hiding the login prompt.
        setNeedLogin(true); setLoading(false); return
    }
    // Clearing failed here lets a successful retry replace the error state with content.
    setLoading(true); setFailed(null)
    try {
        val r = Api.service.myRallySharing()
        // The server answers even when not sharing. A response with sharing == false becomes null,
        // so null alone means "not sharing" everywhere in this screen.
        setMySharing(if (r.sharing) r else null)
    } catch (e: Exception) {
        setFailed(apiFailure(e, "暂时查不到共享状态,请稍后重试"))
    } finally {
        // Runs on success and failure alike, so the spinner never sticks after an exception.
        setLoading(false)
    }
}

// 其他也在共享位置的成员昵称(空昵称用默认名,并去掉自己)。
private fun othersSharing(s: MyRallySharing): List<String> {
    val me = ProfileStore.nickname
    // Only members flagged as sharing are kept. Blank nicknames get the default name, e.g.
    // [A(sharing), B(not), ""(sharing)] → [A, 野径骑手].
    val list = s.members.asSequence().filter { it.sharing }
        .map { it.nickname.ifBlank { "野径骑手" } }.toMutableList()
    // remove drops only the first entry equal to the own nickname, so if two members share that
    // name one stays. A blank own nickname removes nothing.
    if (me.isNotBlank()) list.remove(me)
    return list
}

// 停止共享:停掉这次共享的定位服务,把停止请求交给发件箱并立即发出,发出后再重新拉取共享状态。
private suspend fun stopSharing(
    s: MyRallySharing,
    cannedLoadFails: Boolean,
    useCanned: Boolean,
    loadedOnce: MutableState<Boolean>,
    failed: MutableState<ApiFailure?>,
    needLogin: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    sharing: MutableState<MyRallySharing?>,
    busy: MutableState<Boolean>,
) {
    // The service stops first so it sends no more reports; the share-off is enqueued before the
    // flush, so a failed send stays in the outbox and the page shows the stopping view with its
    // retry. A null rideId stops and enqueues nothing.
    s.rideId?.let { RallyForegroundService.stop(it); RallyShareOffOutbox.enqueue(it, ProfileStore.accountId) }
    locationSharingStopSharing(s, cannedLoadFails, useCanned, loadedOnce, failed, needLogin, loading, sharing, busy)
}

// 重试删除(停止期):再次投递停止请求并立即发出,发出后再重新拉取共享状态。
private suspend fun retryDelete(
    s: MyRallySharing?,
    cannedLoadFails: Boolean,
    useCanned: Boolean,
    loadedOnce: MutableState<Boolean>,
    failed: MutableState<ApiFailure?>,
    needLogin: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    sharing: MutableState<MyRallySharing?>,
    busy: MutableState<Boolean>,
) {
    s?.rideId?.let { RallyShareOffOutbox.enqueue(it, ProfileStore.accountId) }
    // The stopping view stays until the flush goes through and the reload says otherwise.
    locationSharingStopSharing(s, cannedLoadFails, useCanned, loadedOnce, failed, needLogin, loading, sharing, busy)
}

@Composable
private fun StatusCard(sharingOn: Boolean, title: String, detail: String) {
    WtCard(
        color = (if (sharingOn) AppColors.brand else AppColors.line).copy(alpha = if (sharingOn) 0.08f else 0.35f),
        padding = 14.dp,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Icon(
                if (sharingOn) Icons.Filled.LocationOn else Icons.Filled.LocationOff,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (sharingOn) AppColors.brand else AppColors.sub,
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(detail, color = AppColors.sub, fontSize = 13.sp)
            }
        }
    }
}

// 「服务器上留着什么」:第一条按状态分为正在删除 / 共享中 / 未共享。
@Composable
private fun WhatWeKeep(sharingActive: Boolean, pendingDeletion: Boolean = false) {
    WtCard(padding = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionLabel(Icons.Filled.Storage, "服务器上留着什么")
            // pendingDeletion is checked before sharingActive, so the "being deleted" wording wins
            // when both are set.
            Bullet(
                if (pendingDeletion) {
                    "你最后一个位置点 —— 正在删除,网络恢复后完成。"
                } else if (sharingActive) {
                    "你最新的一个位置点(新的会覆盖旧的),仅这次集结的成员可见。"
                } else {
                    "没有你的位置。上次共享的位置点在你停止时已经删除。"
                },
            )
            Bullet("不保存行进轨迹 —— 服务器上只留你最新的那一个位置点,新的盖掉旧的,不会连成一条路。")
            Bullet("你作出位置共享同意的记录(时间、你当时看到的告知文本的摘要值、对应的队伍)。它不含你的位置,按法规要求留存。")
            Bullet("你加入过这支队的记录(角色、加入 / 退出 / 被移出的时间、你选择的共享精度档),用于「被移出后不得再加入」。它不含你的位置,随这条约伴一起保留,约伴被删除(发起人删帖或注销账号)、或你自己注销账号时一并删除。")
        }
    }
}

@Composable
private fun Bullet(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .padding(top = 7.dp)
                .size(4.dp)
                .background(AppColors.sub, CircleShape)
        )
        Text(text, color = AppColors.ink, fontSize = 13.sp)
    }
}
