/*
 * Builds a decoration lambda for the feedback text field that shows a grey hint only while the
 * shared text state is empty, in the same top-start box with 16 dp bottom padding.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/** 反馈输入框的 decorationBox:内容为空时在左上角显示提示,再绘制输入区。 */
internal fun feedbackHintBox(
    textState: MutableState<String>,
): @Composable (@Composable () -> Unit) -> Unit = { inner ->
    Box(Modifier.fillMaxSize().padding(bottom = 16.dp), contentAlignment = Alignment.TopStart) {
        if (textState.value.isEmpty()) {
            Text(
                "越具体越好:在哪个页面、怎么操作的、期望是什么。",
                color = AppColors.sub,
                fontSize = 14.sp,
            )
        }
        // The inner field is drawn after the hint, so it sits on top of it and stays editable.
        inner()
    }
}
