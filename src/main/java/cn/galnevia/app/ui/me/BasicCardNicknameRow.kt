/*
 * Builds the nickname row: an inline text field taking the spare width, a 10dp gap, then a box
 * shaped by counterBox that shows the length counter or, while saving, a small spinner. Focus
 * changes are reported as Field.NICK so the caller knows which field is active, and the field is
 * editable only when not locked.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

@Composable
internal fun RowScope.BasicCardNicknameRow(
    nickname: String,
    onNickname: (String) -> Unit,
    onDone: () -> Unit,
    onFocus: (Field, Boolean) -> Unit,
    locked: Boolean,
    counterBox: Modifier,
    nickLen: Int,
    nickOutOfRange: Boolean,
    nickSaving: Boolean,
) {
    InlineField(
        nickname,
        onNickname,
        "给自己起个名字",
        onDone,
        Modifier.weight(1f).onFocusChanged { onFocus(Field.NICK, it.isFocused) },
        !locked,
    )
    Spacer(Modifier.size(10.dp))
    // The counter stays laid out but transparent while saving, so the spinner sits at the box's
    // right edge without changing its size.
    Box(modifier = counterBox, contentAlignment = Alignment.CenterEnd) {
        // The 20 is fixed text; nickOutOfRange comes from the caller and is not derived from
        // nickLen here.
        Text(
            "$nickLen/20",
            modifier = Modifier.alpha(if (nickSaving) 0f else 1f),
            // 超出长度范围时变为警示色，否则保持灰色。
            color = if (nickOutOfRange) AppColors.warn else AppColors.sub,
            fontSize = 11.sp,
            textAlign = TextAlign.End,
            maxLines = 1,
            softWrap = false,
        )
        if (nickSaving) {
            CircularProgressIndicator(
                Modifier.size(14.dp),
                color = AppColors.brand,
                strokeWidth = 2.dp,
            )
        }
    }
}
