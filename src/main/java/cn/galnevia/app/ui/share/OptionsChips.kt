/*
 * Shows one toggle chip per available stat and, when a nickname exists, the nickname chips,
 * writing each change back through the given mutable states.
 */
package cn.galnevia.app.ui.share

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 数据项 + 昵称选项（nickname 为 null 时不显示昵称选项） */
@Composable
private fun FlowRowScope.OptionsChips(
    available: List<PhotoStat>,
    nickname: String?,
    nickSel: MutableState<ShareNicknameSel>,
    selected: Set<PhotoStat>,
    selectedNames: MutableState<List<String>>,
) {
    available.forEach { stat ->
        ShareDataChip(stat.label, stat in selected) { on ->
            val nextSet = if (on) selected + stat else selected - stat
            // Each toggle rebuilds the list from the current selected set plus or minus one stat,
            // and stores it as names.
            selectedNames.value = nextSet.map { it.name }
        }
    }
    if (nickname != null) {
        ShareNicknameChips(sel = nickSel.value, onChange = { nickSel.value = it })
    }
}
