/*
 * Maps the following, compact and shown flags to an accessibility spec once per composition, then
 * feeds its label, action and semantics into the shared round button.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription

// 首页定位键：字形随跟随态切换，无障碍标签、状态与动作由 HomeLocateRule 给出。
@Composable
fun LocateKey(
    following: Boolean,
    compact: Boolean,
    shown: Boolean = true,
    onClick: () -> Unit,
) {
    val a11y = HomeLocateRule.a11y(following, compact, shown)
    MapRoundButton(
        a11y.label,
        Modifier,
        a11y.action,
        {
            contentDescription = a11y.label
            // With an empty value, stateDescription is left unset, so no state is announced.
            if (a11y.value.isNotEmpty()) stateDescription = a11y.value
            role = Role.Button
            // The semantic click runs the same onClick as a tap and returns true to report the
            // action as handled.
            onClick(a11y.action) { onClick(); true }
        },
        onClick,
    ) { LocateGlyph(if (following) LocateKind.Following else LocateKind.Idle) }
}
