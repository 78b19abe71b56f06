/*
 * Composes the club detail page and owns its state as remembered holders, which it hands to the
 * load, refresh, event, join, apply, withdraw, leave, report and comment helpers. Two effects
 * keyed on id start the first load and watch club events, and a third turns notFound into
 * onDissolved. An error state shows until a detail exists, and then a pull-to-refresh content box
 * takes its place. A join bar appears only when access allows joining. Each dialog is driven by
 * one holder being true or non-null.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ReportBody
import cn.galnevia.app.data.ClubAccess
import cn.galnevia.app.data.ClubBackend
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubJoin
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.ClubContactReportStore
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.ReportReasonDialog
import cn.galnevia.app.ui.common.UserReportDialog
import cn.galnevia.app.ui.detail.DetailChrome
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * 俱乐部详情页:简介、联系方式、成员与留言;按身份给加入 / 申请 / 撤回、退出、举报、分享与设置。
 * 俱乐部被解散或不存在时交给 [onDissolved]。
 */
@Composable
fun ClubDetailScreen(
    id: String,
    onPop: () -> Unit,
    onNeedLogin: () -> Unit,
    onClubSettings: () -> Unit,
    onClubMembers: (Boolean) -> Unit,
    onReloadClubs: () -> Unit,
    onDissolved: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val notice = remember { ClubNoticeState() }
    val detail = remember { mutableStateOf<ClubDetail?>(null) }
    val notFound = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val previewMembers = remember { mutableStateOf<List<ClubMember>>(emptyList()) }
    val comments = remember { mutableStateOf<List<Comment>>(emptyList()) }
    val commentsLoaded = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val alert = remember { mutableStateOf<String?>(null) }
    val sharing = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val reporting = remember { mutableStateOf(false) }
    val confirmLeave = remember { mutableStateOf(false) }
    val viewingQr = remember { mutableStateOf<String?>(null) }
    // Seeded from the local report store for the current account and club, so the reported state
    // survives leaving and reopening the page.
    val contactReportedAt = remember { mutableStateOf<Instant?>(ClubContactReportStore.reportedAt(ctx, ProfileStore.accountId, id)) }
    val confirmContactReport = remember { mutableStateOf(false) }
    val deletingComment = remember { mutableStateOf<Comment?>(null) }
    val reportingComment = remember { mutableStateOf<Comment?>(null) }
    val reportingUser = remember { mutableStateOf<String?>(null) }
    val joining = remember { mutableStateOf(false) }
    val applying = remember { mutableStateOf(false) }
    val applyMessage = remember { mutableStateOf("") }
    val applyError = remember { mutableStateOf<String?>(null) }
    val applySubmitting = remember { mutableStateOf(false) }
    val withdrawing = remember { mutableStateOf(false) }
    val commentsTop = remember { mutableIntStateOf(0) }
    val scroll = rememberScrollState()

    // Both id-keyed effects restart when the id changes. They receive the screen scope, so work
    // launched through it is tied to the screen rather than to the effect.
    LaunchedEffect(id) { startClubDetailLoad(id, scope, detail, notFound, failure, previewMembers, comments, commentsLoaded, notice) }
    LaunchedEffect(id) { watchClubEvents(id, scope, detail, notFound, failure, previewMembers, comments, commentsLoaded, notice) }
    // The tab bar stays hidden while a detail page is open.
    DisposableEffect(Unit) { DetailChrome.open += 1; HideTabBarDisposable() }
    // Any path that sets notFound, such as a 404 in load or in fail, hands control to onDissolved.
    LaunchedEffect(notFound.value) { if (notFound.value) onDissolved() }

    val d = detail.value
    // Access stays null until a detail exists and is recomputed on every recomposition from the
    // current detail.
    val access = d?.let { ClubAccess.of(it) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ClubTopBar(onPop) {
            Text(d?.card?.name.orEmpty(), color = AppColors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            ClubDetailActions(access, onClubSettings, sharing, menu, onNeedLogin, reporting, confirmLeave)
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val f = failure.value
            // With no detail and no failure, the box stays empty while the first load runs.
            if (d == null || access == null) {
                // Retry goes through the same loader that the initial effect uses.
                if (f != null) ErrorState(message = f, onRetry = { scope.launch { startClubDetailLoad(id, scope, detail, notFound, failure, previewMembers, comments, commentsLoaded, notice) } })
            } else {
                PullToRefreshBox(
                    isRefreshing = refreshing.value,
                    onRefresh = { scope.launch { refreshClub(id, scope, refreshing, detail, notFound, failure, previewMembers, comments, commentsLoaded, notice) } },
                ) {
                    ClubDetailBoxContent(
                        scrollState = scroll,
                        clubAccess = access,
                        clubDetail = d,
                        onOpenSettings = onClubSettings,
                        notice = notice,
                        onOpenMembers = onClubMembers,
                        onNeedLogin = onNeedLogin,
                        scope = scope,
                        commentsState = comments,
                        notFoundState = notFound,
                        detailState = detail,
                        viewingQrState = viewingQr,
                        contactReportedAtState = contactReportedAt,
                        confirmContactReportState = confirmContactReport,
                        previewMembersState = previewMembers,
                        commentsTopState = commentsTop,
                        commentsLoadedState = commentsLoaded,
                        deletingCommentState = deletingComment,
                        reportingCommentState = reportingComment,
                        reportingUserState = reportingUser,
                        guardLogin = ::guardLogin,
                        handleCommentUser = { uid, c -> blockCommentUser(uid, c, comments, notice, onNeedLogin, notFound, detail, alert) },
                        sendComment = { t, key -> postClubComment(id, t, key, comments, onNeedLogin, notFound, detail, alert) },
                    )
                }
            }
            // Each notice becomes a system toast. Because the effect is keyed on the text, a new
            // notice with the same text does not restart it.
            notice.current?.let { (_, text) -> LaunchedEffect(text) { android.widget.Toast.makeText(ctx, text, android.widget.Toast.LENGTH_SHORT).show() } }
        }
        // The join bar needs a loaded detail and access that allows joining.
        if (d != null && access != null && access.canJoin) {
            ClubJoinBar(
                action = ClubJoin.action(d, Instant.now()),
                busy = joining.value || withdrawing.value,
                onJoin = { guardLogin(onNeedLogin) { joining.value = true; scope.launch { joinClub(id, onReloadClubs, notice, scope, detail, notFound, failure, previewMembers, comments, commentsLoaded, onNeedLogin, alert, joining) } } },
                onApply = { guardLogin(onNeedLogin) { applying.value = true } },
                onWithdraw = { withdrawing.value = true; scope.launch { withdrawApplication(id, scope, detail, notFound, failure, previewMembers, comments, commentsLoaded, notice, onNeedLogin, alert, withdrawing) } },
            )
        }
    }

    // The sheet needs the loaded detail for the club name and the requirement line.
    if (applying.value && d != null) {
        ClubApplySheet(
            clubName = d.card.name,
            requirement = ClubJoin.requirementLine(d),
            message = applyMessage.value,
            onMessage = { applyMessage.value = it },
            error = applyError.value,
            submitting = applySubmitting.value,
            onCancel = { applying.value = false },
            onSubmit = { scope.launch { submitApplication(id, onNeedLogin, applyMessage, applying, scope, detail, notFound, failure, previewMembers, comments, commentsLoaded, notice, alert, applyError, applySubmitting) } },
        )
    }
    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = { confirmLeave.value = false },
            title = { Text("退出这个俱乐部?") },
            confirmButton = { LeaveDialogConfirmButton(confirmLeave, scope, id, detail, notFound, failure, previewMembers, comments, commentsLoaded, notice, onReloadClubs, onNeedLogin, alert) },
            dismissButton = { LeaveDialogDismissButton(confirmLeave) },
        )
    }
    // Opened from the contact card's report button. The confirm button runs the report and records
    // it.
    if (confirmContactReport.value) {
        AlertDialog(
            onDismissRequest = { confirmContactReport.value = false },
            title = { Text("告诉会长二维码失效了?") },
            confirmButton = { ContactReportButton(scope, id, ctx, contactReportedAt, notice, onNeedLogin, confirmContactReport, alert) },
            dismissButton = { ConfirmContactReportButton(confirmContactReport) },
        )
    }
    // The comment being deleted is held in state, and clearing it closes the dialog.
    deletingComment.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deletingComment.value = null },
            title = { Text("删除这条留言?") },
            confirmButton = { DeleteCommentButton(scope, id, target, comments, notice, onNeedLogin, notFound, detail, deletingComment, alert) },
        )
    }
    if (reporting.value) {
        ReportReasonDialog("举报俱乐部", onDismiss = { reporting.value = false }, onReason = { reason ->
            reporting.value = false
            scope.launch { runCatching { ClubBackend.api.report(id, reason) }.onSuccess { toast(notice, "已提交举报") }.onFailure { fail(onNeedLogin, notFound, detail, alert, it as Exception) } }
        })
    }
    reportingComment.value?.let { c ->
        ReportReasonDialog("举报该留言", onDismiss = { reportingComment.value = null }, onReason = { reason ->
            reportingComment.value = null
            scope.launch { runCatching { Api.service.reportComment(c.id, ReportBody(reason = reason, nickname = ProfileStore.nickname)) }.onSuccess { toast(notice, "已提交举报") }.onFailure { fail(onNeedLogin, notFound, detail, alert, it as Exception) } }
        })
    }
    reportingUser.value?.let { uid ->
        UserReportDialog(uid, scope, onDismiss = { reportingUser.value = null })
    }
    viewingQr.value?.let { qr ->
        Dialog(onDismissRequest = { viewingQr.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The viewer fills the window because the platform default width is turned off.
            ClubQrViewerContent({ viewingQr.value = null }, qr, scope, ctx).Content()
        }
    }
    if (sharing.value && d != null) {
        // The share dialog gets the club card and the current user's invite code.
        ClubShareDialog(d.card, ProfileStore.inviteCode, onDismiss = { sharing.value = false })
    }
    // Any message stored in alert shows here, and dismissing it or tapping the button clears it.
    alert.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { alert.value = null },
            text = { Text(msg) },
            confirmButton = { androidx.compose.material3.TextButton(onClick = { alert.value = null }) { Text("知道了") } },
        )
    }
}
