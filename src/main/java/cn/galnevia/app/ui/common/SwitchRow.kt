/*
 * Builds settings-style switch rows around a brand-colored switch. SwitchRowBody makes the whole
 * row one toggleable element and uses the switch only to show the state. SwitchRowLine adds 12dp
 * padding for rows inside grouped cards, and SwitchGroupDivider draws the line between such rows.
 * SwitchRow resolves its alternate parameter names and passes the result to SwitchRowContent, then
 * invokes the composable that call returns.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors

/** 品牌色开关。 */
@Composable
fun WtSwitch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // A null onCheckedChange leaves the Material switch without its own click handling, which is
    // how rows use it as a pure indicator.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = AppColors.brand,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = AppColors.line,
            uncheckedBorderColor = AppColors.line,
        ),
    )
}

/**
 * 开关行主体：图标、标题与可选副标、尾部开关；整行可点切换。
 */
@Composable
fun SwitchRowBody(
    icon: ImageVector,
    title: String,
    sub: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // toggleable comes before the caller's modifier, so padding passed in lies inside the tap area
    // and the whole padded row responds.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .then(modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = AppColors.brand)
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = AppColors.ink, style = WtType.body)
            // Null, empty or blank subtitles are skipped, so the title stands alone and the row
            // gets shorter.
            if (!sub.isNullOrBlank()) Text(sub, color = AppColors.sub, style = WtType.caption)
        }
        Spacer(Modifier.size(8.dp))
        // The row handles the toggle, so the switch itself only shows the state.
        WtSwitch(checked, null)
    }
}

/**
 * 开关行（12dp 内边距），放在设置分组等容器里。副标也可由 [subtitle] 给出，
 * 回调也可由 [onCheckedChange] 给出。
 */
@Composable
fun SwitchRow(
    icon: ImageVector,
    title: String,
    sub: String = "",
    checked: Boolean,
    onChange: ((Boolean) -> Unit)? = null,
    subtitle: String? = null,
    onCheckedChange: ((Boolean) -> Unit)? = null,
) {
    // subtitle takes precedence over sub, and onChange over onCheckedChange. With neither callback
    // a no-op lambda is passed.
    SwitchRowContent(icon, title, subtitle ?: sub, checked, onChange ?: onCheckedChange ?: {})()
}

/** 分组卡片里的一行开关（副标可空）。 */
@Composable
fun SwitchRowLine(icon: ImageVector, title: String, sub: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    SwitchRowBody(icon, title, sub, checked, onChange, Modifier.padding(12.dp))
}

/** 分组卡片里两行开关之间的分隔线（与文字左缘对齐）。 */
@Composable
fun SwitchGroupDivider() {
    // The 44dp start inset equals 12dp padding + 22dp icon + 10dp spacer, so the line begins at
    // the title's left edge.
    HorizontalDivider(Modifier.padding(start = 44.dp), thickness = 0.5.dp, color = AppColors.line)
}
