/*
 * Shows a dialog of rally members the leader can hand the team to. Tapping a row passes that
 * member's userId to onPick, while the only button and dismissing the dialog both call onDismiss.
 * The list scrolls within a capped height, and an empty candidate list shows a hint to share the
 * rally code instead of rows.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.ui.theme.AppColors

/** 转让车队:挑另一个成员当车队长 */
@Composable
fun RallyTransferPicker(
  candidates: List<RallyMember>,
  onPick: (String) -> Unit,
  onDismiss: () -> Unit,
) {
  // The confirm slot holds the cancel action, so no button picks anyone; a transfer starts only
  // from tapping a row.
  AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text("转让车队") },
    confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    text = {
      Column(
        Modifier
          .heightIn(max = 420.dp)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        if (candidates.isEmpty()) {
          Text(
            "队里还没有别人",
            color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
          )
          Text(
            "把集结码发到群里,有人加入之后才能转让。",
            color = AppColors.sub, fontSize = 13.sp,
          )
        } else {
          // Each row reports userId rather than nickname, so members with blank or repeated
          // nicknames still give distinct picks as long as their userIds differ.
          candidates.forEach { m ->
            Row(
              Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .background(
                  AppColors.brand.copy(alpha = 0.09f),
                  RoundedCornerShape(12.dp),
                )
                .clickable { onPick(m.userId) }
                .padding(horizontal = 12.dp, vertical = 0.dp)
                .semantics { role = Role.Button },
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // An empty nickname only changes the shown label to a fallback; the userId passed to
              // onPick is unaffected.
              Text(
                m.nickname.ifEmpty { "野径骑手" },
                color = AppColors.brand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
              )
            }
          }
          Spacer(Modifier.height(2.dp))
          // This note appears only under a non-empty list; the acceptance step and ten-minute
          // expiry it describes are not enforced anywhere in this composable.
          Text(
            "对方要接受才生效,10 分钟内没回应这份邀请自动作废。" +
              "换手之后你会变成普通成员 —— 那时你才能退出这支队。",
            color = AppColors.sub, fontSize = 12.sp, lineHeight = 17.sp,
          )
        }
      }
    },
  )
}
