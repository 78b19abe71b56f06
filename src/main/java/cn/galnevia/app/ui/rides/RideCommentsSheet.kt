/*
 * Renders the comment section of a ride invite and shows demo data for it. RideCommentsContent
 * holds the comment list, the loading flag, the draft text and the pending report targets as state
 * keyed to the ride id. It fetches comments once per ride unless a canned list is given, and it
 * connects each row to report, report-user and block actions. Every action first checks
 * ProfileStore.isLoggedIn and calls onNeedLogin when the user is logged out. A new comment goes
 * through PhoneGate.guarded and is put at the top of the local list; blocking removes that
 * author's comments only after the call succeeds.
 */
package cn.galnevia.app.ui.rides

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.BlockBody
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.ui.clubs.avatarFixtureUrl
import cn.galnevia.app.ui.common.LevelBadge
import cn.galnevia.app.ui.common.MemberBadge
import cn.galnevia.app.ui.common.RemoteAvatar
import cn.galnevia.app.ui.common.ReportReasonDialog
import cn.galnevia.app.ui.common.TargetType
import cn.galnevia.app.ui.common.UgcMoreMenu
import cn.galnevia.app.ui.common.UserReportDialog
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.common.blockableAuthor
import cn.galnevia.app.ui.common.isOwnContent
import cn.galnevia.app.ui.common.postReport
import cn.galnevia.app.ui.common.ugcLongPress
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * 约骑评论区内容体:评论列表 + 底部输入条,每条评论可举报、举报用户或拉黑作者。
 */
@Composable
fun RideCommentsContent(
    ride: RideInvite,
    /** 评论列表有变动时通知调用方。 */
    onChanged: () -> Unit,
    /** 未登录(或发送返回 401)时交由调用方处理登录。 */
    onNeedLogin: () -> Unit,
    /** demo 模式直传样板评论,不再拉取评论列表。 */
    canned: List<Comment>? = null,
    /** 非 null 时作为列表头部,内容体改为整屏 [LazyColumn];null 时显示标题并限制高度。 */
    content: (@Composable () -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // All state here is remembered with ride.id as the key, so moving to another ride resets the
    // list, the flags and any pending dialog. The draft uses rememberSaveable, so typed text also
    // survives configuration changes, but it is reset when the ride id changes.
    val comments = remember(ride.id) { mutableStateOf(canned ?: emptyList()) }
    // Loading starts true only when comments must be fetched. With a canned list, even an empty
    // one, the spinner never appears.
    val loading = remember(ride.id) { mutableStateOf(canned == null) }
    val draft = rememberSaveable(ride.id) { mutableStateOf("") }
    val sending = remember(ride.id) { mutableStateOf(false) }
    val sendError = remember(ride.id) { mutableStateOf<String?>(null) }
    val reportingComment = remember(ride.id) { mutableStateOf<Comment?>(null) } // 待举报的评论
    val reportingUserId = remember(ride.id) { mutableStateOf<String?>(null) } // 待举报的用户

    // Runs once per ride id, and a canned list skips the network completely. Any failure of
    // rideComments becomes an empty list, so the user sees the empty state instead of an error.
    // The loading flag is cleared in both cases.
    LaunchedEffect(ride.id) {
        if (canned != null) return@LaunchedEffect
        comments.value = runCatching { Api.service.rideComments(ride.id).items }
            .getOrDefault(emptyList())
        loading.value = false
    }

    // Only records the target. The ReportReasonDialog further down opens while reportingComment is
    // non-null, so the login check has to happen here, before the dialog can appear.
    fun report(comment: Comment) {
        if (!ProfileStore.isLoggedIn()) {
            onNeedLogin()
            return
        }
        reportingComment.value = comment
    }

    // Same gate as report. A non-null reportingUserId is what opens the UserReportDialog at the
    // bottom.
    fun reportUser(uid: String) {
        if (!ProfileStore.isLoggedIn()) {
            onNeedLogin()
            return
        }
        reportingUserId.value = uid
    }

    // Blocks uid, then removes every comment by that user from the local list, not only the one
    // that was pressed. In demo mode ok is true without any call, and onChanged is skipped. If
    // blockUser fails, the list is left as it was and the failure toast is shown. The success
    // toast quotes comment.userNick, which is why the comment is passed along with the id.
    fun block(comment: Comment, uid: String) {
        if (!ProfileStore.isLoggedIn()) {
            onNeedLogin()
            return
        }
        scope.launch {
            // demo 模式不调接口,直接视为成功
            val ok = canned != null ||
                runCatching {
                    Api.service.blockUser(BlockBody(uid))
                }.isSuccess
            if (ok) {
                comments.value = comments.value.filter { it.userId != uid }
                if (canned == null) onChanged()
            }
            Toast.makeText(
                ctx,
                if (ok) "已拉黑「" + comment.userNick + "」,其内容对你不再显示" else "操作失败,请稍后再试",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // 本人评论不给举报;作者可识别时才有举报用户/拉黑
    @Composable
    fun row(comment: Comment) {
        // When blockableAuthor returns null, the report-user and block entries are passed as null.
        // The comment-report entry is null only when isOwnContent is true for this comment's
        // author.
        val uid = blockableAuthor(comment.userId)
        RideCommentRow(
            comment = comment,
            onReport = if (isOwnContent(comment.userId)) null else { { report(comment) } },
            onReportUser = uid?.let { id -> { reportUser(id) } },
            onBlock = uid?.let { id -> { block(comment, id) } },
        )
    }

    // 整块内容体自带 imePadding,底部输入条随键盘上推
    val innerModifier = if (content != null) {
        // With a header, the body fills all the space it is given. Without one, its height is kept
        // between 360 and 600 dp, so a long list scrolls inside that band.
        Modifier.fillMaxSize()
    } else {
        Modifier.heightIn(min = 360.dp, max = 600.dp)
    }
    Column(modifier = Modifier.fillMaxWidth().then(innerModifier).imePadding()) {
        if (content == null) {
            Text(
                text = ride.title,
                color = AppColors.ink,
                style = WtType.headline,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // weight(1f) gives the list area whatever height is left after the title, the error text
        // and the input row. This keeps the input row at the bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth().background(AppColors.bg)) {
            if (content != null) {
                // 头部内容与评论一起放进同一个懒列表
                val currentComments = comments.value
                // The comments are read once into currentComments, so the empty check and the
                // items call below both use the same list.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Fixed keys for the header and the label keep those items stable while
                    // comment items are added or removed. The when block after them appends
                    // exactly one of three things: a spinner, the empty state, or the comment
                    // items.
                    item(key = "header") { content() }
                    item(key = "label") {
                        Text(
                            text = ride.title,
                            color = AppColors.sub,
                            style = WtType.labelSmall,
                        )
                    }
                    when {
                        loading.value -> item(key = "loading") {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(
                                    color = AppColors.brand,
                                    strokeWidth = 2.4.dp,
                                    modifier = Modifier.size(28.dp),
                                )
                            }
                        }

                        currentComments.isEmpty() -> item(key = "empty") {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                                contentAlignment = Alignment.Center,
                            ) { CommentsEmpty() }
                        }

                        else -> items(items = currentComments, key = { it.id }) { comment ->
                            row(comment)
                        }
                    }
                }
            } else {
                // Without a header, the title is already above this box. Loading and empty states
                // are therefore centred in the box, and only a non-empty list gets a LazyColumn.
                when {
                    loading.value -> CircularProgressIndicator(
                        color = AppColors.brand,
                        modifier = Modifier.align(Alignment.Center).size(28.dp),
                    )

                    comments.value.isEmpty() -> Box(modifier = Modifier.align(Alignment.Center)) { CommentsEmpty() }
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Comment ids are the keys. So when a new comment is put on top or a
                        // blocked author's comments are removed, each remaining row keeps its
                        // remembered menu state.
                        items(items = comments.value, key = { it.id }) { comment ->
                            row(comment)
                        }
                    }
                }
            }
        }

        // Shown only after a failed send, and cleared when the next send starts.
        sendError.value?.let { msg ->
            Text(
                text = msg,
                color = AppColors.warnDeep,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        HorizontalDivider(color = AppColors.line)
        // 底栏:输入 + 发送
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Input is cut to its first 300 characters. A pasted text of 500 characters keeps only
            // the first 300, which matches the limit shown in the placeholder.
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it.take(300) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("说说你的想法(≤300 字)", style = WtType.bodySmall) },
                maxLines = 3,
            )
            // The button is disabled while a send is running or the draft is blank, so a second
            // tap cannot start another send until the first one ends. The text is trimmed before
            // sending, so "  ok  " is posted as "ok".
            IconButton(
                onClick = {
                    val text = draft.value.trim()
                    if (text.isEmpty()) return@IconButton
                    if (!ProfileStore.isLoggedIn()) {
                        onNeedLogin()
                        return@IconButton
                    }
                    sending.value = true
                    sendError.value = null
                    scope.launch {
                        // On success the returned comment is put at the top of the list, and the
                        // draft is cleared. Because the draft is cleared only on success, the text
                        // stays in the field for a retry after a failure.
                        try {
                            // 发评前先过手机号绑定门
                            val comment = PhoneGate.guarded {
                                sendRideComment(ride, text)
                            }
                            comments.value = listOf(comment) + comments.value
                            draft.value = ""
                            onChanged()
                        } catch (e: HttpException) {
                            // A 401 hands over to onNeedLogin and sets no error text. Any other
                            // HTTP code shows the message from apiErrMsg, falling back to a
                            // generic retry hint.
                            if (e.code() == 401) onNeedLogin()
                            else sendError.value = "发送失败:" + apiErrMsg(e, "请稍后重试")
                        } catch (e: PhoneGate.BindDismissed) {
                            // A PhoneGate.BindDismissed thrown from the guarded block is shown
                            // through apiErrMsg, with a fallback that asks the user to bind a
                            // phone number first.
                            sendError.value = "发送失败:" + apiErrMsg(e, "发布内容前请先绑定手机号")
                        } catch (e: CancellationException) {
                            // Rethrown before the generic Exception handler. Otherwise, leaving
                            // the composition would cancel the coroutine and show a false network
                            // error.
                            throw e
                        } catch (_: Exception) {
                            sendError.value = "发送失败:网络不给力,请检查网络后重试"
                        } finally {
                            // Runs on every path, including cancellation, so the send button is
                            // enabled again.
                            sending.value = false
                        }
                    }
                },
                enabled = !sending.value && draft.value.isNotBlank(),
            ) {
                // The tint repeats the button's enabled condition, so the icon looks grey exactly
                // when a tap would do nothing.
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = "发送",
                    tint = if (!sending.value && draft.value.isNotBlank()) AppColors.brand else AppColors.sub,
                )
            }
        }
    }
    // The target is cleared before the report coroutine starts, so the dialog closes at once;
    // target still holds the comment captured by let. In demo mode nothing is posted, and only a
    // toast is shown.
    reportingComment.value?.let { target ->
        ReportReasonDialog(
            title = "举报该评论",
            onDismiss = { reportingComment.value = null },
            onSubmit = { code ->
                reportingComment.value = null
                scope.launch {
                    // demo 模式不调接口
                    if (canned == null) {
                        postReport(
                            ctx,
                            targetType = TargetType.RIDE_COMMENT,
                            targetId = target.id,
                            category = code,
                        )
                    } else {
                        Toast.makeText(ctx, "已收到(演示不入库)", Toast.LENGTH_SHORT).show()
                    }
                }
            },
        )
    }
    // Arguments are positional: the user id, the scope for its work, a dismiss callback that
    // clears the target, and whether demo mode is on.
    reportingUserId.value?.let { targetId ->
        UserReportDialog(
            targetId,
            scope,
            { reportingUserId.value = null },
            canned != null,
        )
    }
}

/**
 * Empty-state placeholder: an icon above a headline and a hint line, all centred in one column.
 */
@Composable
private fun CommentsEmpty() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(
            Icons.Filled.ChatBubbleOutline,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            tint = AppColors.sub,
        )
        Text(
            text = "还没有人说话",
            color = AppColors.ink,
            fontSize = 15.sp,
        )
        Text(
            text = "问问几点集合、走哪条线",
            color = AppColors.sub,
            fontSize = 12.sp,
        )
    }
}

/** 单条评论行:长按或行末菜单触发举报/举报用户/拉黑。 */
/** 评论行(举报 / 举报用户 / 拉黑作者),对话框开关由调用方的 [reporting] / [reportingUser] 持有。 */
@Composable
internal fun RideCommentsContentRow(
    onNeedLogin: () -> Unit,
    reporting: MutableState<Boolean>,
    reportingUser: MutableState<Boolean>,
    scope: CoroutineScope,
    canned: List<Comment>?,
    comments: MutableState<List<Comment>>,
    onChanged: () -> Unit,
    ctx: Context,
    c: Comment,
) {
    // gated runs the action for a logged-in user and calls onNeedLogin otherwise. It is the same
    // check that RideCommentsContent repeats in each of its actions.
    fun gated(open: () -> Unit) { if (ProfileStore.isLoggedIn()) open() else onNeedLogin() }
    val uid = blockableAuthor(c.userId)
    // Unlike the rows in RideCommentsContent, the comment-report entry is always offered here,
    // even for the user's own comments. The dialogs are opened only by setting the caller's
    // boolean flags.
    RideCommentRow(
        c,
        onReport = { gated { reporting.value = true } },
        onReportUser = uid?.let { { gated { reportingUser.value = true } } },
        onBlock = uid?.let { id ->
            {
                gated {
                    scope.launch {
                        // In demo mode ok is true without calling blockUser. Unlike block above,
                        // onChanged is still called on success, and the toast leaves out the
                        // nickname.
                        val ok = canned != null || runCatching { Api.service.blockUser(BlockBody(id)) }.isSuccess
                        if (ok) {
                            // Removes every comment whose userId equals id, so all of that
                            // author's comments disappear from the list, not only this one.
                            comments.value = comments.value.filterNot { it.userId == id }
                            onChanged()
                        }
                        Toast.makeText(ctx, if (ok) "已拉黑,其内容对你不再显示" else "操作失败,请稍后再试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        },
    )
}

/**
 * Null callbacks are passed to UgcMoreMenu unchanged. A long press and the trailing menu both open
 * the same menu through menuShown, which is remembered per comment id.
 */
@Composable
private fun RideCommentRow(
    comment: Comment,
    onReport: (() -> Unit)?,
    onReportUser: (() -> Unit)?,
    onBlock: (() -> Unit)?,
) {
    val menuShown = remember(comment.id) { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.card, RoundedCornerShape(12.dp))
            .ugcLongPress { menuShown.value = true }
            .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RemoteAvatar(comment.userAvatarUrl, comment.userNick, 20)
                // weight with fill = false lets a long nickname shrink and end in an ellipsis, so
                // the badges and the time stay visible. A short nickname takes only its own width.
                Text(
                    text = comment.userNick,
                    color = AppColors.ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                LevelBadge(comment.userLevel, comment.userLevelTitle)
                MemberBadge(comment.userIsMember)
                Text(
                    text = Fmt.dateTime(comment.createdAt),
                    color = AppColors.sub,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            // 行末更多菜单:举报 / 举报用户 / 拉黑
            UgcMoreMenu(
                menuShown.value,
                { menuShown.value = it },
                "举报该评论",
                onReport,
                onReportUser,
                onBlock,
            )
        }
        Text(
            text = comment.text,
            color = AppColors.ink,
            fontSize = 14.sp,
            modifier = Modifier.padding(end = 8.dp),
        )
    }
}

/** 演示评论,除第二条外都配上样板头像。 */
fun demoCommentsWithAvatars(ctx: Context): List<Comment> =
    demoComments().mapIndexed { i, comment ->
        if (i != 1) comment.copy(userAvatarUrl = avatarFixtureUrl(ctx, "rc$i", i)) else comment
    }

/**
 * Three fixed comments with distinct user ids. Only the third one sets the member flag and the
 * liked flag, and it also has the highest level and the longest nickname, which covers badges and
 * nickname truncation.
 */
fun demoComments(): List<Comment> = listOf(
    Comment(
        1L,
        "老王",
        userId = "u-laowang",
        userLevel = 1,
        userLevelTitle = "",
        text = "几点在服务区集合?我从萧山过来大概 8 点半到",
        likeCount = 2,
        createdAt = "2026-09-21T08:12:00+08:00",
    ),
    Comment(
        2L,
        "阿杰",
        userId = "u-ajie",
        userLevel = 3,
        userLevelTitle = "熟路",
        text = "走 G235 还是上高速?我这台小排量上不了高速",
        createdAt = "2026-09-21T07:40:00+08:00",
    ),
    Comment(
        3L,
        "发起人_很长的昵称占位",
        userId = "u-long",
        userLevel = 5,
        userLevelTitle = "引路人",
        userIsMember = true,
        text = "全程国道,小排量没问题。集合点在加油站门口",
        likeCount = 5,
        likedByMe = true,
        createdAt = "2026-09-21T07:05:00+08:00",
    ),
)

/** 评论区演示壳:empty 为 true 时展示空列表,否则展示样板评论。 */
@Composable
fun RideCommentsHarness(empty: Boolean) {
    // A fixed sample ride is used, so the harness does not depend on server data.
    val ride = RideInvite("r1", "周末跑山 · 太湖源一线", "老张", meetPoint = "西湖断桥")
    // empty = true passes an empty non-null list. The content stays in demo mode and shows the
    // empty state, and it does not fetch anything.
    val canned = if (empty) emptyList() else demoCommentsWithAvatars(LocalContext.current.applicationContext)
    // installFixtureSession runs once, when the harness enters composition. The empty onDispose
    // leaves that session in place after the harness goes away.
    DisposableEffect(Unit) {
        ProfileStore.installFixtureSession()
        onDispose { }
    }
    Column(modifier = Modifier.fillMaxSize().background(AppColors.bg)) {
        // The spacer pushes the card-styled column to the bottom of the screen. Because no header
        // is passed, the content keeps its 360 to 600 dp height limit and shows the ride title.
        Spacer(modifier = Modifier.weight(1f))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppColors.card, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .padding(top = 12.dp),
        ) {
            RideCommentsContent(
                ride = ride,
                onChanged = {},
                onNeedLogin = {},
                canned = canned,
            )
        }
    }
}
