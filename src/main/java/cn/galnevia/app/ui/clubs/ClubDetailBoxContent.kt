/*
 * Lays out the scrollable body of a club's detail screen, choosing a visitor layout when the user
 * has no club role and a member layout otherwise. Most screen state lives in MutableState holders
 * owned by the caller; the cards write into them through callbacks, such as the QR to view, a
 * pending contact report, or the comment or user being deleted or reported. The comments card
 * reports its vertical offset into commentsTopState. Posting a comment runs in the given scope,
 * guarded by a local posting flag and an idempotency key tied to the trimmed draft.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.ClubAccess
import cn.galnevia.app.data.ClubContact
import cn.galnevia.app.data.ClubContactReportRules
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubJoin
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.ClubReviewText
import cn.galnevia.app.data.ClubRole
import cn.galnevia.app.data.Comment
import cn.galnevia.app.ui.common.wtMaxContentWidth
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Scrollable content of the club detail pull-to-refresh box.
 *
 * [guardLogin] runs the given action only for a logged-in user and otherwise calls the given login callback.
 * [handleCommentUser] is launched in [scope] for the comment/user action of the comments card.
 * [sendComment] posts a member's comment with its idempotency key in [scope]; true when it was posted.
 */
@Composable
internal fun BoxScope.ClubDetailBoxContent(
    scrollState: ScrollState,
    clubAccess: ClubAccess,
    clubDetail: ClubDetail,
    onOpenSettings: Function0<Unit>,
    notice: ClubNoticeState,
    onOpenMembers: Function1<Boolean, Unit>,
    onNeedLogin: Function0<Unit>,
    scope: CoroutineScope,
    commentsState: MutableState<List<Comment>>,
    notFoundState: MutableState<Boolean>,
    detailState: MutableState<ClubDetail?>,
    viewingQrState: MutableState<String?>,
    contactReportedAtState: MutableState<Instant?>,
    confirmContactReportState: MutableState<Boolean>,
    previewMembersState: MutableState<List<ClubMember>>,
    commentsTopState: MutableIntState,
    commentsLoadedState: MutableState<Boolean>,
    deletingCommentState: MutableState<Comment?>,
    reportingCommentState: MutableState<Comment?>,
    reportingUserState: MutableState<String?>,
    guardLogin: (onNeedLogin: Function0<Unit>, action: Function0<Unit>) -> Unit,
    handleCommentUser: suspend (uid: String, comment: Comment) -> Unit,
    sendComment: suspend (text: String, key: String) -> Boolean,
) {
    // The column fills the box, scrolls with the caller's scrollState and is capped at 640dp wide;
    // visitors get 12dp spacing, members 10dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .wtMaxContentWidth(640.dp)
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (clubAccess.role == ClubRole.NONE) 12.dp else 10.dp)
    ) {
        // Only ClubRole.NONE takes the visitor branch; every other role gets the member layout.
        if (clubAccess.role == ClubRole.NONE) {
            DetailHeader(clubDetail)
            // Unlike the member branch, this call passes true to hasIntroBlock, and the intro card
            // also receives the join requirement line.
            if (ClubDetailRules.hasIntroBlock(clubDetail, true)) {
                IntroCard(clubDetail, ClubJoin.requirementLine(clubDetail))
            }
            // Visitors see the contact only when access allows it and the club actually has one;
            // there is no empty fallback here.
            if (clubAccess.showContact) {
                val contact = clubDetail.contact
                if (contact != null) {
                    val onCopy = remember(notice) { { copiedHint(notice::show) } }
                    val onViewQr = remember { { qr: String -> viewingQrState.value = qr } }
                    // For visitors, reporting is a no-op, no pending QR or settings action is
                    // given, and reported is always false.
                    val onReport = remember { {} }
                    ContactCard(contact, clubAccess, null, null, onCopy, onViewQr, onReport, false)
                }
            }
            // A null lockedTitle shows no locked card.
            clubAccess.lockedTitle?.let { LockedCard(it) }
        } else {
            // A null review text shows no banner.
            ClubReviewText.text(clubDetail)?.let { ClubReviewBanner(it) }
            if (ClubDetailRules.hasIntroBlock(clubDetail)) {
                IntroCard(clubDetail)
            }
            // Members always get a contact card, using an empty ClubContact when the club has
            // none.
            val contact = clubDetail.contact ?: ClubContact()
            val settings = clubDetail.settings
            val pendingQrUrl = settings?.review?.pendingQrUrl
            // Instant.now() is read during composition, so the reported flag is recomputed on each
            // recomposition from the last report time and the QR's update time.
            val reported = ClubContactReportRules.isReported(
                contactReportedAtState.value,
                Instant.now(),
                clubDetail.contact?.qrUpdatedAt
            )
            // Only the copy action is keyed on notice; the QR and report lambdas are created once
            // and keep writing to the same state holders.
            val onCopy = remember(notice) { { copiedHint(notice::show) } }
            val onViewQr = remember { { qr: String -> viewingQrState.value = qr } }
            val onReport = remember { { confirmContactReportState.value = true } }
            ContactCard(contact, clubAccess, pendingQrUrl, onOpenSettings, onCopy, onViewQr, onReport, reported)

            val previewMembers = previewMembersState.value
            // Keyed on clubAccess so the canManage flag passed along stays current.
            val onMembers = remember(onOpenMembers, clubAccess) { { onOpenMembers(clubAccess.canManage) } }
            MembersCard(clubDetail, previewMembers, onMembers)

            // Remember where the comments card sits so the screen can scroll to it.
            val onCommentsPositioned = remember {
                { coordinates: LayoutCoordinates ->
                    commentsTopState.intValue = coordinates.positionInParent().y.roundToInt()
                }
            }
            val comments = commentsState.value
            val commentsLoaded = commentsLoadedState.value
            val canManage = clubAccess.canManage
            // Deleting only records the target comment; it needs no login check.
            val onDeleteComment = remember { { c: Comment -> deletingCommentState.value = c } }
            // Reporting a comment or a user goes through guardLogin, so a logged-out user gets
            // onNeedLogin and no report target is set.
            val onReportComment = remember(onNeedLogin) {
                { c: Comment -> guardLogin(onNeedLogin) { reportingCommentState.value = c } }
            }
            val onReportUser = remember(onNeedLogin) {
                { uid: String -> guardLogin(onNeedLogin) { reportingUserState.value = uid } }
            }
            val onCommentUser = remember(onNeedLogin, scope, commentsState, notice, notFoundState, detailState) {
                { c: Comment, uid: String ->
                    guardLogin(onNeedLogin) {
                        // The launch returns at once; handleCommentUser runs in scope after the
                        // login check passes.
                        scope.launch { handleCommentUser(uid, c) }
                    }
                }
            }
            val commentText = remember { mutableStateOf("") }
            val postingComment = remember { mutableStateOf(false) }
            // A retry of the same text reuses its key, so the server keeps a single comment.
            val commentKey = remember(commentText.value.trim()) { UUID.randomUUID().toString() }
            // Not remembered, so each composition builds a new lambda that captures the current
            // commentKey.
            val onSendComment = {
                val t = commentText.value.trim()
                if (t.isNotEmpty() && !postingComment.value) {
                    // The flag is set before launching, so a second tap during the send finds it
                    // true and does nothing.
                    postingComment.value = true
                    scope.launch {
                        try {
                            // The draft is cleared only when sendComment returns true. On false
                            // the text stays, so its trimmed form stays the same and so does its
                            // key: a failed "hi " retried as "hi" reuses one key.
                            if (sendComment(t, commentKey)) commentText.value = ""
                        } finally {
                            // finally clears the flag even when sendComment throws or the
                            // coroutine is cancelled, so the composer is never stuck in the
                            // posting state.
                            postingComment.value = false
                        }
                    }
                }
                Unit
            }
            // The positioned modifier feeds commentsTopState, and the card receives the current
            // posting value to reflect a send in progress.
            CommentsCard(
                Modifier.onGloballyPositioned(onCommentsPositioned),
                comments,
                commentsLoaded,
                canManage,
                onDeleteComment,
                onReportComment,
                onReportUser,
                onCommentUser,
                commentText,
                postingComment.value,
                onSendComment,
            )
        }
    }
}
