/*
 * Implements a bottom-sheet editor for renaming a track. TrackRenameSheet owns the draft
 * TextFieldValue and the sheet state and passes them to TrackRenameContent, which shows a
 * cancel/title/save header above a TrackTitleField; edits flow back up through onDraftChange.
 * Saving is gated by TrackTitle.isValidRename in two places: the save button's enabled state and
 * the sheet's save handler, which also receives the keyboard Done action. Closing always runs in
 * this order: hide the keyboard, run the optional action (the save callback), animate the sheet
 * down, then report onDismiss. closeTrackRenameSheet repeats that closing order as a standalone
 * function.
 */
package cn.galnevia.app.ui.tracks

import kotlinx.coroutines.CoroutineScope

import androidx.compose.material3.SheetState

import androidx.compose.ui.platform.SoftwareKeyboardController

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.TrackTitle
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Single-line title input with a label, an edit icon, a clear button and an over-length warning.
 * The text and selection are fully owned by the caller: every change, including cursor moves made
 * here, goes out through onValueChange and only shows once the caller passes back a new value.
 */
@Composable
fun TrackTitleField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "轨迹名",
    placeholder: String? = null,
    maxChars: Int = 30,
    overLimitText: String = "名字最多 30 个字",
    autoFocus: Boolean = false,
    enabled: Boolean = true,
    onImeDone: () -> Unit = {},
    focusOnOpen: Boolean = false,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // The launched effect and the pointerInput coroutine outlive recompositions. Reading these
    // holders gives the current value and callback instead of the ones captured when the coroutine
    // started.
    val latestValue = rememberUpdatedState(value)
    val latestOnValueChange = rememberUpdatedState(onValueChange)

    // Puts the cursor after the last character before focusing. For "abc" with the cursor at 1, it
    // sends a copy with selection 3..3. If the selection is already at the end, it sends nothing,
    // which avoids a redundant state update.
    fun focusAtEnd() {
        val current = latestValue.value
        val end = TextRange(current.text.length)
        if (current.selection != end) {
            latestOnValueChange.value(current.copy(selection = end))
        }
        focusRequester.requestFocus()
        keyboard?.show()
    }

    // LaunchedEffect(Unit) runs once per entry into composition, so the field is auto-focused only
    // on first appearance, not on later recompositions.
    if (autoFocus || focusOnOpen) {
        LaunchedEffect(Unit) {
            // 稍等片刻,再把光标移到末尾并弹出键盘。
            delay(350)
            focusAtEnd()
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Screen-reader text is removed here because the label is announced by the description box
        // inside the decoration box instead. This keeps it from being read twice.
        Text(
            text = label,
            modifier = Modifier.clearAndSetSemantics { },
            style = WtType.caption,
            color = AppColors.sub,
        )
        // The border gets thicker and switches to the brand colour while the text field reports
        // focus through the shared interaction source.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(AppColors.card, RoundedCornerShape(12.dp))
                .border(
                    width = if (focused) 1.5.dp else 1.dp,
                    color = if (focused) AppColors.brand else AppColors.line,
                    shape = RoundedCornerShape(12.dp),
                )
                .padding(start = 12.dp, top = 0.dp, end = 4.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A tap anywhere in this area focuses the field with the cursor at the end.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .then(
                        Modifier.pointerInput(enabled, focused) {
                            // The block is keyed on enabled and focused, so it restarts whenever
                            // either changes. Once the field is focused, it returns at once, and
                            // taps reach the text field's own handling, so the user can place the
                            // cursor mid-text.
                            if (!enabled || focused) return@pointerInput
                            awaitEachGesture {
                                // requireUnconsumed = false lets the down event be seen even if
                                // the inner text field has already consumed it, so any first tap
                                // in the area moves the cursor to the end.
                                awaitFirstDown(requireUnconsumed = false)
                                val currentValue = latestValue.value
                                val end = TextRange(currentValue.text.length)
                                if (currentValue.selection != end) {
                                    latestOnValueChange.value(
                                        currentValue.copy(selection = end),
                                    )
                                }
                                focusRequester.requestFocus()
                                keyboard?.show()
                            }
                        }
                    ),
                contentAlignment = Alignment.CenterStart,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The edit icon and its spacer appear only when the field is editable.
                    if (enabled) {
                        Icon(
                            imageVector = Icons.Filled.Edit,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = AppColors.brand,
                        )
                        Spacer(modifier = Modifier.size(8.dp))
                    }
                    // Input is not truncated at maxChars. Over-long text is accepted and only
                    // flagged by the warning below.
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester),
                        enabled = enabled,
                        singleLine = true,
                        textStyle = WtType.body.copy(
                            color = if (enabled) AppColors.ink else AppColors.sub,
                        ),
                        keyboardActions = KeyboardActions(onDone = { onImeDone() }),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        interactionSource = interactionSource,
                        cursorBrush = SolidColor(AppColors.brand),
                        decorationBox = { inner ->
                            Box(
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // This empty box covers the decoration area and carries the label
                                // as its content description, so accessibility services name the
                                // field by its label.
                                Box(
                                    modifier = Modifier
                                        .matchParentSize()
                                        .semantics { contentDescription = label },
                                )
                                // The placeholder shows only for empty text and falls back to the
                                // label when no placeholder is given.
                                if (value.text.isEmpty()) {
                                    Text(
                                        text = placeholder ?: label,
                                        style = WtType.body,
                                        color = AppColors.sub,
                                        maxLines = 1,
                                        modifier = Modifier.clearAndSetSemantics { },
                                    )
                                }
                                inner()
                            }
                        },
                    )
                }
            }
            // The clear button appears only when the field is editable and not empty.
            if (enabled && value.text.isNotEmpty()) {
                Box(
                    modifier = Modifier
                        .size(width = 36.dp, height = 44.dp)
                        .clickable(
                            role = Role.Button,
                            onClickLabel = "清空",
                        ) {
                            // Replaces the value with empty text. The new TextFieldValue has its
                            // default selection at 0.
                            onValueChange(TextFieldValue(text = ""))
                        }
                        .semantics { contentDescription = "清空" },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Cancel,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = AppColors.sub,
                    )
                }
            }
        }
        // Length is measured by TrackTitle.length, not String.length. With the default maxChars of
        // 30, a count of 31 shows overLimitText and a count of exactly 30 does not.
        if (TrackTitle.length(value.text) > maxChars) {
            Text(
                text = overLimitText,
                color = AppColors.dangerDeep,
                style = WtType.micro,
            )
        }
    }
}

/**
 * Hosts the rename UI in a full-height modal bottom sheet and keeps the draft across recomposition
 * and saved-state restore.
 */
@Composable
fun TrackRenameSheet(
    original: String,
    showHint: Boolean,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    name: String? = null,
    autoFocus: Boolean = true,
) {
    // name, when given, takes precedence over original as the starting text.
    val initial = name ?: original
    // rememberSaveable has no keys, so the initial text is read only the first time. Later changes
    // to name or original do not reset an edit in progress. The cursor starts at the end; for
    // "Morning ride" the selection is 12..12.
    var draft by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(text = initial, selection = TextRange(initial.length)))
    }
    // skipPartiallyExpanded = true means the sheet opens fully expanded, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    RecordLayerCovers.Mark()
    val keyboard = LocalSoftwareKeyboardController.current

    // afterClose runs before the hide animation starts, so the save callback fires right away
    // rather than after the sheet slides down.
    fun close(afterClose: () -> Unit = {}) {
        // Hide the keyboard and run the action, then slide the sheet down and report dismissal.
        keyboard?.hide()
        afterClose()
        scope.launch {
            sheetState.hide()
        }.invokeOnCompletion {
            onDismiss()
        }
    }
    // A swipe-down or scrim tap goes straight to onDismiss through onDismissRequest, without
    // calling close, so the keyboard is not explicitly hidden on that path.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = AppColors.bg,
        dragHandle = null,
    ) {
        TrackRenameContent(
            draft = draft,
            showHint = showHint,
            onDraftChange = { draft = it },
            onCancel = {
                close()
            },
            onSave = {
                if (TrackTitle.isValidRename(draft.text)) {
                    close {
                        onSave(draft.text)
                    }
                }
            },
            autoFocus = autoFocus,
        )
    }
}

/**
 * Stateless sheet body: it shows the draft it is given and reports changes, cancel and save to the
 * caller.
 */
@Composable
fun TrackRenameContent(
    draft: TextFieldValue,
    showHint: Boolean,
    onDraftChange: (TextFieldValue) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
) {
    // Recomputed on every recomposition from the current draft, so the save button's enabled state
    // and colour follow each keystroke.
    val canSave = TrackTitle.isValidRename(draft.text)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppColors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Fixed 44dp header: cancel is aligned to the start, the title is centred and save is
        // aligned to the end, all in one box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            TextButton(
                onClick = onCancel,
                modifier = Modifier.align(Alignment.CenterStart),
            ) {
                Text("取消")
            }
            Text(
                "改名",
                modifier = Modifier.align(Alignment.Center),
                style = WtType.headline,
                color = AppColors.ink,
            )
            TextButton(
                onClick = onSave,
                enabled = canSave,
                modifier = Modifier.align(Alignment.CenterEnd),
            ) {
                Text(
                    text = "保存",
                    style = WtType.body.copy(fontWeight = FontWeight.SemiBold),
                    color = if (canSave) AppColors.brand else AppColors.sub,
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // onImeDone is wired to onSave, so pressing Done behaves like tapping save, including
            // the validity check in the sheet.
            TrackTitleField(
                value = draft,
                onValueChange = onDraftChange,
                autoFocus = autoFocus,
                onImeDone = onSave,
            )
            // The optional note and its 6dp spacer appear only when showHint is true.
            if (showHint) {
                Spacer(modifier = Modifier.size(6.dp))
                Text(
                    "只改行程记录里的名字,「发现」里的路线名不变。",
                    modifier = Modifier.padding(start = 4.dp),
                    color = AppColors.sub,
                    style = WtType.micro,
                )
            }
        }
    }
}

/** 收起改名底栏:先收键盘并执行 [afterClose],再滑下底栏,滑完(或被打断)报 [onDismiss]。 */
internal fun closeTrackRenameSheet(
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    afterClose: () -> Unit = {},
) {
    // Same order as the sheet's local close. The keyboard is hidden and afterClose runs before the
    // sheet's hide animation is launched.
    keyboard?.hide()
    afterClose()
    // onDismiss runs once the hide coroutine finishes, whether it completes normally or is
    // cancelled.
    scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
}
