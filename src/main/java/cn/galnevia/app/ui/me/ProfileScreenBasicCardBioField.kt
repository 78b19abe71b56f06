/*
 * Renders the bio row inside a caller's Row: a text field that takes all leftover width, a 10 dp
 * gap, then a right-aligned length counter in a box sized by counterBox. Edits go up through onBio
 * unless readOnly, and focus changes go through onFocus tagged Field.BIO.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/**
 * 简介字段行：输入框加右侧的字数计数（达到 30 时显示警告色）。
 */
internal class ProfileScreenBasicCardBioField(
    private val bio: String,
    private val onBio: (String) -> Unit,
    private val onDone: () -> Unit,
    private val onFocus: (Field, Boolean) -> Unit,
    private val readOnly: Boolean,
    private val counterBox: Modifier,
) {
    /**
     * Needs the caller's RowScope because weight is only available to children of a Row, so call
     * it from a Row's content lambda.
     */
    @Composable
    operator fun invoke(it: RowScope) {
        InlineField(
            value = bio,
            onValue = { v -> if (!readOnly) onBio(v) },
            placeholder = "如:浙西摩友",
            onDone = onDone,
            modifier = with(it) {
                // Weight 1f lets the field absorb the free width, so the spacer and counter box
                // keep their own sizes.
                Modifier
                    .weight(1f)
                    .onFocusChanged { st -> onFocus(Field.BIO, st.isFocused) }
            },
            singleLine = !readOnly,
        )
        Spacer(Modifier.size(10.dp))
        // The counter only changes color at the limit; the text passes to onBio unchanged, so
        // nothing here stops input past 30.
        val cpLen = bio.cpLen()
        Box(modifier = counterBox, contentAlignment = Alignment.CenterEnd) {
            // For example, 29 shows "29/30" in the sub color, while 30 or 31 show in the warn
            // color.
            Text(
                text = "$cpLen/30",
                color = if (cpLen >= 30) AppColors.warn else AppColors.sub,
                fontSize = 11.sp,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
