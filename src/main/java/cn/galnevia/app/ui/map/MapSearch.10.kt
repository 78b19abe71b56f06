/*
 * Draws the single-line search text field for a map input row; every value, callback and focus
 * handle comes from the RowInput passed in. On first composition the field can take focus and
 * raise the soft keyboard. A placeholder shows while the text is empty. Dot size constants for the
 * map live alongside.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/**
 * 输入行的真正输入框:水平单行、搜索 IME。
 */
@Composable
internal fun RowInputField(input: RowInput) {
    // Null when no keyboard controller is available, in which case show() is skipped.
    val keyboard = LocalSoftwareKeyboardController.current
    // focusOnShow 的行在显示后立即请求焦点并弹出键盘;requestFocus 的失败被 runCatching 吞掉。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so focusOnShow is read only once; flipping it later does not re-run this
        // effect.
        if (!input.focusOnShow) return@LaunchedEffect
        withFrameNanos { } // 等输入框完成首次布局,requestFocus 才命中已附着节点
        runCatching { input.focus.requestFocus() }
        keyboard?.show()
    }
    // Each focus gain or loss on this field is reported through input.onFocusChange.
    BasicTextField(
        value = input.value,
        onValueChange = input.onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(input.focus)
            .onFocusChanged { input.onFocusChange(it.isFocused) },
        textStyle = TextStyle(color = AppColors.ink, fontSize = 15.sp, lineHeight = 20.sp),
        keyboardOptions = SearchKeyboardOptions,
        keyboardActions = input.keyboardActions,
        singleLine = true,
        cursorBrush = SolidColor(AppColors.brand),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is composed before inner(), so the text and cursor draw on top
                // of it at the same left-centre position.
                if (input.value.isEmpty()) {
                    Text(
                        input.placeholder,
                        color = AppColors.sub,
                        fontSize = 15.sp,
                        lineHeight = 20.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                inner()
            }
        },
    )
}

/**
 * Pressing the Search key is handled by input.keyboardActions.
 */
private val SearchKeyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
/**
 * ENDPOINT_DOT is 11 dp and VIA_DOT is 9 dp, so the endpoint dot is 2 dp larger.
 */
val ENDPOINT_DOT: Dp = 11.dp
val VIA_DOT: Dp = 9.dp
