/*
 * Lays out the location-sharing disclosure card as a spaced column: a heading, four calls to Q
 * that each pair a title with its text, and a small footnote. whileSharing switches the heading
 * and the turn-off wording, and the who text is built from joinedWho and the member list.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.common.SectionLabel
import cn.galnevia.app.ui.theme.AppColors

/** Content of the "who can see you" card: who sees the location, what they see, for how long, and how to turn it off. */
@Composable
internal fun ColumnScope.whoCanSeeYouCardContent(
    whileSharing: Boolean,
    membersKnown: Boolean,
    joinedWho: String,
    memberNames: List<String>,
    deadlineText: String?,
) {
  Column(
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    SectionLabel(Icons.Filled.RemoveRedEye, if (whileSharing) "你现在共享了什么" else "开启前请先看清这四件事")
    var whoText = joinedWho
    // Names are appended only when membersKnown is true; otherwise joinedWho stands alone. For the
    // names A and B, the text becomes joinedWho plus the current-sharers phrase and "A、B。". An
    // empty list gets one of two nobody-sharing sentences, chosen by whileSharing.
    if (membersKnown) {
      whoText = if (memberNames.isEmpty()) {
        whoText + (if (whileSharing) "除你以外,目前还没有其他人开启共享。" else "目前还没有人开启共享。")
      } else {
        whoText + "目前正在共享的是:" + memberNames.joinToString("、") + "。"
      }
    }
    Q("谁能看见你", whoText)
    Q("他们看见什么", "你当前的位置、速度、朝向、上一次上报的时间,以及据此算出的你在路线上骑到第几公里、是否停着 / 不在路线上 / 已到终点、落后几分钟;电量不高于 20% 时还会看到电量。若你只授予「大致位置」权限,队友看到的是一个范围圈,而不是精确的点。")
    // A null deadlineText falls back to fixed text saying sharing can be stopped anytime and ends
    // with the rally.
    Q("看多久", deadlineText ?: "你随时可以关闭。集结结束时会自动停止。")
    Q("怎么关", if (whileSharing) "本页下方的「停止共享位置」一点即停,你已上报的位置会被立即删除。集结页上的开关也能关。" else "集结页上有开关,一点即停,你已上报的位置会被立即删除。「我的 › 设置 › 隐私与权限 › 位置共享」里也能关。")
    Text(text = "目前没有任何网页链接能看到你 —— 只有加入这次集结的成员能看到。以后若要增加这种链接,会另外单独征求你的同意。", color = AppColors.sub, fontSize = 12.sp)
  }
}
