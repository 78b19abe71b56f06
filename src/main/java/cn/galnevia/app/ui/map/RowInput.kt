package cn.galnevia.app.ui.map

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.ui.focus.FocusRequester

/** 行内搜索框参数；focusOnShow 表示显示时是否主动获取焦点。 */
class RowInput(
    val value: String,
    val onValueChange: (String) -> Unit,
    val placeholder: String,
    val focus: FocusRequester,
    val keyboardActions: KeyboardActions,
    val focusOnShow: Boolean,
    /** 焦点变化回调。 */
    val onFocusChange: (Boolean) -> Unit = {},
)
