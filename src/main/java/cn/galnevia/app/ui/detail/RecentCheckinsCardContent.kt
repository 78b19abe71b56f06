/*
 * Draws one CheckinRow per check-in, wiring report and block actions to each row according to who
 * wrote it. A count line follows when the total number of check-ins is larger than the list shown.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Checkin
import cn.galnevia.app.ui.common.blockableAuthor
import cn.galnevia.app.ui.common.isOwnContent
import cn.galnevia.app.ui.theme.AppColors

@Composable
fun RecentCheckinsCardContent(
    checkins: List<Checkin>,
    total: Int,
    onReport: (Checkin) -> Unit,
    onReportUser: (String) -> Unit,
    onBlock: (Checkin, String) -> Unit,
) {
    checkins.forEach { ck ->
        // 自己的打卡不可举报；作者可拉黑时才提供举报作者和拉黑
        val author = blockableAuthor(ck.userId)
        // A null callback means the row gets no such action. onReport is null for the user's own
        // check-in, and the author actions are null whenever blockableAuthor returns null.
        CheckinRow(
            checkin = ck,
            onReport = if (isOwnContent(ck.userId)) null else { { onReport(ck) } },
            onReportUser = author?.let { { onReportUser(it) } },
            onBlock = author?.let { { onBlock(ck, it) } },
        )
    }
    // With total 12 and 5 rows listed, the line reads 12; with total 5, nothing is added.
    if (total > checkins.size) {
        Text(
            "共 $total 人打过卡",
            color = AppColors.sub, fontSize = 12.sp,
        )
    }
}
