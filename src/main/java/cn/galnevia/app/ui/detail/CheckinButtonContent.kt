/*
 * Lays out the check-in button's content in the caller's row: an icon whose fill follows the
 * checked-in flag, a 4 dp gap, then the label via ButtonLabelFit. The RowScope receiver means it
 * can only be called inside a row-scoped lambda.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.ui.common.ButtonLabelFit

// 已打卡用实心图标,否则用轮廓图标
@Composable
internal fun RowScope.CheckinButtonContent(checkinLabel: String, checkedIn: MutableState<Boolean>) {
    // No content description is given; the label beside it carries the text.
    Icon(
        imageVector = if (checkedIn.value) Icons.Filled.Verified else Icons.Outlined.Verified,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.size(4.dp))
    ButtonLabelFit(checkinLabel)
}
