package cn.galnevia.app.ui.rally

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material.icons.filled.GpsNotFixed
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationSearching
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WifiOff
import cn.galnevia.app.ui.theme.AppColors

class RallyViewModel {

    enum class RallyNavIntent { MEET, ROUTE, END }

    // Banners for the rally screen, sorted by priority and capped at three.
    val banners: List<RallyBanner>
        get() {
        // Each banner is paired with a priority. Lower numbers sort first.
        val list = mutableListOf<Pair<Int, RallyBanner>>()
        fun add(p: Int, b: RallyBanner) = list.add(p to b)
        val s = snapshot
        // A null needsHelp counts as no request. The current user's own flag is excluded.
        val help = s?.members.orEmpty().filter { it.needsHelp == true && it.userId != meUserId }
        if (help.isNotEmpty()) {
            // Blank nicknames fall back to a generic label, so the list never shows an empty name.
            val names = help.joinToString("、") { it.nickname.ifEmpty { "有队友" } }
            add(0, RallyBanner("help", Icons.Filled.Emergency, AppColors.Danger,
                "$names 请求帮助。靠边停车再看,野径不会替任何人报警。"))
        }
        toast?.let { t ->
            val (ic, c) = when (toastKind) {
                ToastKind.SUCCESS -> Icons.Filled.CheckCircle to AppColors.Brand
                ToastKind.FAILURE -> Icons.Filled.Warning to AppColors.Warn
                ToastKind.INFO -> Icons.Filled.Info to AppColors.Brand
            }
            add(1, RallyBanner("toast", ic, c, t))
        }
        s?.let {
            if (it.teamSplit) {
                // A null gap drops the distance clause entirely. Math.round rounds half up, so 2.5
                // km reads as 3.
                val gap = it.splitGapKm?.let { km -> " —— 前后差了约 ${Math.round(km)} 公里" } ?: ""
                add(2, RallyBanner("split", Icons.Filled.CallSplit, AppColors.Warn,
                    "队伍分成了两队$gap。找个安全的地方等一等。", dismissible = true))
            }
            if (it.isDetached) add(2, RallyBanner("detached", Icons.Filled.CallSplit, AppColors.Sub,
                if (it.progressAvailable == true)
                    "你选了自己去终点 —— 这期间你和队友互相看不到位置。骑回这条路线上会自动恢复。"
                else
                    "你选了自己去终点 —— 这次集结你和队友互相看不到位置。", dismissible = true))
            if (it.finalEnd != null) {
                // The redirect action is offered only when navEnd is set. Otherwise the banner is
                // text only.
                val moved = it.navEnd != null
                add(2, RallyBanner("endmoved", Icons.Filled.PushPin, AppColors.Brand,
                    if (naviArrivedAtEnd) "终点改了" else "发起人把终点定在了这里",
                    if (moved) "改去新终点" else null,
                    if (moved) { { requestNav(RallyNavIntent.END) } } else null,
                    dismissible = true))
            }
            // Both flags must hold for the incoming-offer text. Both branches use the id
            // "transfer", and only one can be added.
            if (it.needsTransferDecision && it.needsDepartChoice) {
                add(2, RallyBanner("transfer", Icons.Filled.ManageAccounts, AppColors.Brand,
                    "${transferFromNickname}想把这支队转给你。先选跟上去还是退出,再回复这份邀请。", dismissible = true))
            } else if (it.canTransfer && !it.transferToNickname.isNullOrBlank()) {
                add(2, RallyBanner("transfer", Icons.Filled.ManageAccounts, AppColors.Sub,
                    "已请${quoted(it.transferToNickname)}接手这支队,等他回应。他接受之后你就变成普通成员。"))
            }
        }
        serviceDisabledNotice?.let { add(3, RallyBanner("disabled", Icons.Filled.Warning, AppColors.Warn, it)) }
        if (consentInvalid) add(3, RallyBanner("consent", Icons.Filled.LockOpen, AppColors.Warn,
            "位置共享已停止 —— 需要重新开启一次。"))
        if (presence is RallySharingPresence.StopPending) {
            add(3, RallyBanner("stoppending", Icons.Filled.CloudOff, AppColors.Warn,
                "已停止上报。服务器上你最后一个位置点会在网络恢复后删除。",
                if (retryingShareOff) "正在重试…" else "重试", onAction = if (retryingShareOff) null else { { retryShareOff() } }))
        }
        if (needLoginBanner) {
            add(3, RallyBanner("needlogin", Icons.Filled.AccountCircle, AppColors.Warn,
                "登录状态已失效,队伍状态暂停更新。", "去登录", onAction = { needLoginRequest = true }))
        }
        (presence as? RallySharingPresence.Interrupted)?.let { i ->
            // The action follows the login state at the time the banner was built.
            val needsLogin = interruptedNeedsLogin
            add(3, RallyBanner("interrupted", Icons.Filled.LocationOff, AppColors.Warn,
                "位置共享已中断(${i.reason}),队友现在看到的是你最后一个位置。",
                if (needsLogin) "去登录" else "恢复共享",
                onAction = { if (needsLogin) needLoginRequest = true else resumeRequest = true }))
        }
        // 连续 3 次失败 → 升级。用两个失败计数中较大的那个。
        val f = maxOf(consecutiveFailures, RallyLive.pingFailures)
        if (f >= 3) add(5, RallyBanner("degraded", Icons.Filled.WifiOff, AppColors.Warn,
            "网络不稳,队伍状态暂停更新,位置提醒也已暂停。"))
        else if (f > 0) add(5, RallyBanner("stale", Icons.Filled.Refresh, AppColors.Warn, "网络不稳,正在重试。"))
        // 共享时的定位授权失效
        if (isSharing) when (RallyLive.locationGrant) {
            RallyLive.LocationGrant.NONE -> add(6, RallyBanner("noperm", Icons.Filled.LocationOff, AppColors.Danger,
                "拿不到定位了 —— 队友现在看到的是你最后一个位置,你也收不到他们的新位置。",
                "去设置", onAction = { RallyLive.openAppSettings() }))
            RallyLive.LocationGrant.COARSE -> add(7, RallyBanner("coarse", Icons.Filled.GpsNotFixed, AppColors.Warn,
                "你只给了大致位置,队友会看到一个范围圈而不是精确的点。",
                "去设置", onAction = { RallyLive.openAppSettings() }))
            else -> {}
        }
        // NONE is excluded because the noperm banner above already covers a missing grant.
        if (isSharing && RallyLive.locationGrant != RallyLive.LocationGrant.NONE && noFix) {
            val lastLocError = RallyLive.lastLocError
            // 这几种定位错误码给出去设置的入口
            val fixAbsent = lastLocError in setOf(62, 69, 70, 71)
            add(6, RallyBanner("nofix", Icons.Filled.LocationSearching, AppColors.Warn,
                if (lastLocError != null) "定位暂时拿不到 —— 你的位置暂停发送,队友位置也暂停更新。到开阔处等一会儿,或检查手机的定位开关。"
                else "还没拿到定位,请到开阔处稍等。你的位置暂停发送,队友位置也暂停更新。",
                if (fixAbsent) "去设置" else null,
                if (fixAbsent) ({ RallyLive.openAppSettings() }) else null))
        }
        // 共享中却关了通知
        if (isSharing && !RallyLive.notificationsEnabled)
            add(7, RallyBanner("nonotify", Icons.Filled.NotificationsOff, AppColors.Warn,
                "共享中,但通知被关掉了 —— 状态栏不会显示「正在向队友共享位置」。",
                "去设置", onAction = { openNotificationSettings() }))
        // 有队友但自己没开共享;正在开启或服务停用时不给动作
        if (presence is RallySharingPresence.NotSharing && (snapshot?.members?.size ?: 0) > 1)
            add(8, RallyBanner("notsharing", Icons.Filled.VisibilityOff, AppColors.Brand,
                "你还没有共享位置。现在你看不到任何人的位置,也没有人能看到你。",
                if (serviceDisabled) null else if (autoOpening) "正在开启…" else "开启位置共享",
                onAction = if (serviceDisabled || autoOpening) null else { { askConsent() } },
                elevated = true))
        // sortedBy is stable, so banners with equal priority keep the order they were added. Only
        // the three smallest priority numbers survive, so a help request (priority 0) is always
        // shown.
        return list.sortedBy { it.first }.map { it.second }.take(3)   // 一次最多 3 条
    }

}
