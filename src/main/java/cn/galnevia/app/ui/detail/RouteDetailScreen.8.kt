/*
 * Builds a scrollable demo screen from in-memory sample check-ins and two sample comments; nothing
 * is loaded from elsewhere. The check-in list sits in remembered state and is passed to
 * RecentCheckinsCard with callbacks that either drop an entry by id or store a report target. Two
 * nullable state holders decide, after the column, whether ReportReasonDialog or UserReportDialog
 * is drawn. Clearing a holder back to null removes its dialog on the next recomposition.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.Checkin
import cn.galnevia.app.data.Comment
import cn.galnevia.app.ui.clubs.avatarFixtureUrl
import cn.galnevia.app.ui.common.ReportReasonDialog
import cn.galnevia.app.ui.common.UserReportDialog
import cn.galnevia.app.ui.theme.AppColors

// 打卡列表与评论行的演示界面，含举报弹窗
@Composable
fun CheckinsHarness() {
    val context = LocalContext.current
    val c = context.applicationContext
    // Wrapped in remember, so each avatar URL is computed once and reused across recompositions.
    val avLW = remember { avatarFixtureUrl(c, "u-laowang", 0) }
    val avLong = remember { avatarFixtureUrl(c, "u-long", 2) }
    // The list is held in a MutableState, so assigning a filtered copy recomposes the card; the
    // entries mix present and null avatars and text.
    val checkins = remember {
        mutableStateOf(
            listOf(
                Checkin(
                    "c1", "", "u-laowang", "老王", avLW,
                    "周六早上跑的,太湖源那段弯很漂亮", "2026-10-03T09:12:00+08:00"
                ),
                Checkin("c2", "", "u-ajie", "阿杰", null, null, "2026-10-02T16:40:00+08:00"),
                Checkin(
                    "c3", "", "u-long", "发起人_很长的昵称占位", avLong,
                    "全程国道,小排量没问题;山顶那段有碎石,下雨天慢一点", "2026-09-28T11:05:00+08:00"
                ),
                // 已注销账号：userId 为空
                Checkin("c4", "", "", "已注销骑手", null, "打卡", "2026-09-20T08:00:00+08:00"),
            )
        )
    }
    // While both are null no dialog shows; the card's report callbacks set one of them, which
    // opens the matching dialog below.
    var reportCheckin by remember { mutableStateOf<Checkin?>(null) }
    var reportUserId by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The hide callback ignores its uid argument and keeps only entries whose id differs from
        // the hidden one, so entries sharing that id would all disappear together.
        RecentCheckinsCard(
            checkins.value,
            12,
            { reportCheckin = it },
            { reportUserId = it },
            { hc, uid ->
                checkins.value = checkins.value.filterNot { it.id == hc.id }
            },
        )
        // 评论列表
        Column(
            Modifier
                .fillMaxWidth()
                .background(AppColors.card, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp)
        ) {
            // All four callbacks are empty, so tapping in these rows changes no state on this
            // screen.
            CommentRow(
                Comment(
                    id = 1L,
                    userNick = "老王",
                    userAvatarUrl = avLW,
                    userId = "u-laowang",
                    likeCount = 3,
                    text = "这条线周末人不多,推荐早点出发",
                    createdAt = "2026-10-03T09:12:00+08:00"
                ),
                {}, {}, {}, {}
            )
            // Avatar and like count are left out here, so Comment's defaults are used for them.
            CommentRow(
                Comment(
                    id = 2L,
                    userNick = "阿杰",
                    userId = "u-ajie",
                    text = "山顶有雾,注意减速",
                    createdAt = "2026-10-02T16:40:00+08:00"
                ),
                {}, {}, {}, {}
            )
        }
    }
    // target is the value captured by let, so it still holds the check-in after reportCheckin is
    // set to null; any chosen reason closes the dialog and removes that check-in.
    reportCheckin?.let { target ->
        ReportReasonDialog(
            title = "举报该打卡",
            onDismiss = { reportCheckin = null },
            onReason = { _ ->
                reportCheckin = null
                checkins.value = checkins.value.filterNot { it.id == target.id }
            },
        )
    }
    // Only the dismiss lambda clears reportUserId; unlike a check-in report, a user report removes
    // nothing from the list.
    reportUserId?.let { uid ->
        UserReportDialog(uid, scope, { reportUserId = null }, true)
    }
}
