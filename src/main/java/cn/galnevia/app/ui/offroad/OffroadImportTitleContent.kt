/*
 * Builds the title section of the import info card: a caption, a single-line text field bound to
 * draft.title, and a placeholder while that title is empty. The field keeps no text of its own,
 * and each edit is sent out as a draft copy through onDraftChange. A titleFocused flag, remembered
 * by the entry point, lets the field call commitTitle when focus leaves it.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

@Composable
private fun ColumnScope.OffroadTitleContent(
    draft: OffroadImport,
    focus: FocusManager,
    titleFocused: MutableState<Boolean>,
    onDraftChange: (OffroadImport) -> Unit,
    store: OffroadImportStore,
) {
    Text("标题", color = AppColors.sub, style = WtType.caption)
    Spacer(Modifier.size(6.dp))
    BasicTextField(
        value = draft.title,
        onValueChange = {
                newValue ->
            onDraftChange(draft.copy(title = GpxImporter.cpTake(newValue, 60)))
        },
        enabled = true,
        readOnly = false,
        textStyle = TextStyle(color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
        singleLine = true,
        cursorBrush = SolidColor(AppColors.brand),
        modifier =
            Modifier
                .fillMaxWidth()
                .onFocusChanged {
                        // The commit fires only on a focused-to-unfocused change. The first
                        // callback, with the flag still false, commits nothing. Pressing Done
                        // clears focus and so reaches this same path.
                        state ->
                    // 失焦时把标题写回 draft。
                    if (titleFocused.value && !state.isFocused) {
                        commitTitle(draft, onDraftChange, store)
                    }
                    titleFocused.value = state.isFocused
                },
        decorationBox =
            decorationBox@{
                inner ->
            if (draft.title.isEmpty()) {
                Text(
                    "留空将自动命名",
                    color = AppColors.sub,
                    style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                )
            }
            inner()
        },
    )
}

/** 导入页信息卡：标题输入。 */
@Composable
internal fun ColumnScope.offroadImportCardContent(
    draft: OffroadImport,
    focus: FocusManager,
    onDraftChange: (OffroadImport) -> Unit,
    store: OffroadImportStore,
    onSaved: () -> Unit,
) {
    // remember keeps the flag across recompositions; without it, every recomposition would reset
    // the flag and a loss of focus would never commit.
    val titleFocused = remember { mutableStateOf(false) }
    OffroadTitleContent(draft, focus, titleFocused, onDraftChange, store)
}
