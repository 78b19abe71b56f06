/*
 * Renders a report text box as a composable function object. The caller owns the text state, and
 * every edit is written back into it through cpTake. The caller also supplies the count shown in
 * the corner, so it must rebuild this object with a new len to refresh that number.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.me.cpTake
import cn.galnevia.app.ui.theme.AppColors

/** 举报正文输入框,带占位提示和字数统计(最多 200 字) */
internal class RouteReportInputContent(
    private val len: Int,
    private val text: MutableState<String>,
    private val required: Boolean,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // The ColumnScope argument is not used. This Box is at least 120dp tall and holds both the
        // field and the counter, which is pinned to its bottom-end corner.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 120.dp)
                .padding(12.dp),
        ) {
            // Every edit is stored as cpTake(it, 200), so this 200 must stay in step with the
            // counter and placeholder limits below.
            BasicTextField(
                text.value, { text.value = cpTake(it, 200) },
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp)
                    .padding(bottom = 18.dp),
                textStyle =
                    TextStyle(color = AppColors.Ink, fontSize = 15.sp),
                cursorBrush =
                    SolidColor(AppColors.Brand),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The hint shows only while the stored text is empty, and required picks
                        // its wording.
                        if (text.value.isEmpty()) {
                            Text(
                                if (required) "说说哪里不对(必填)" else
                                    "补充说明(选填,最多 200 字)",
                                color = AppColors.Sub
                                    .copy(alpha = 0.7f),
                                fontSize = 15.sp,
                            )
                        }
                        // inner() comes after the hint in the same Box, so the cursor and typed
                        // text are drawn over it.
                        inner()
                    }
                },
            )
            // The counter shows len, not the text's length: 199 renders in Sub, and 200 or more
            // turns Warn. The field's 18dp bottom padding keeps typed text clear of it.
            Text(
                "$len/200",
                Modifier.align(Alignment.BottomEnd),
                color = if (len >= 200) AppColors.Warn else AppColors.Sub,
                fontSize = 11.sp,
            )
        }
    }
}
