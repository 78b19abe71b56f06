/*
 * Draws the overflow-menu icon for one member row, left out when that member's userId equals
 * vm.meUserId; tapping it sets vm.memberMenuFor, with the icon as MemberMenu's content.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.galnevia.app.data.RallyMember

// Menu anchor for a member row; hidden for the current user.
internal class MemberMenuContent(
  private val member: RallyMember,
  private val vm: RallyViewModel,
) {
  @Composable operator fun invoke() {
      if (member.userId != vm.meUserId) {
        MemberMenu(vm, member) {
                // Keyed on vm and member, so the click lambda is rebuilt only when either changes.
                IconButton(onClick = remember(vm, member) { { vm.memberMenuFor = member } }) {
                    Icon(
                        Icons.Rounded.MoreVert,
                        contentDescription = "更多",
                    )
                }
        }
    }
  }
}
