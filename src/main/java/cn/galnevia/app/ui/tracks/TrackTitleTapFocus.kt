/*
 * Turns a tap on the track title into focusing the title field with the cursor at the end.
 * awaitTitleTapFocus watches one down/up gesture in the Initial pass and consumes both events. It
 * then calls trackTitleFieldFocusAtEnd, which moves the selection through the change callback,
 * requests focus and shows the keyboard.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

/**
 * cur and change arrive as State, so a long-running pointer block reads the latest text and
 * callback at tap time.
 */
internal suspend fun AwaitPointerEventScope.awaitTitleTapFocus(
    focus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    cur: State<TextFieldValue>,
    change: State<(TextFieldValue) -> Unit>,
) {
    // The Initial pass reaches this handler before its children, so it consumes the down before
    // the field underneath can act on it.
    val down = awaitFirstDown(pass = PointerEventPass.Initial)
    down.consume()
    val up = waitForUpOrCancellation(PointerEventPass.Initial)
    // null means the gesture was cancelled, and nothing is focused.
    if (up != null) {
        up.consume()
        trackTitleFieldFocusAtEnd(focus, keyboard, cur, change)
    }
}

/** 把光标移到末尾(已在末尾则不发改动),再让标题框取焦点并弹出键盘。 */
internal fun trackTitleFieldFocusAtEnd(
    focus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    cur: State<TextFieldValue>,
    change: State<(TextFieldValue) -> Unit>,
) {
    val current = cur.value
    val end = androidx.compose.ui.text.TextRange(current.text.length)
    // For example, "abc" with the cursor at 1 becomes TextRange(3). If the cursor is already at 3,
    // no change is sent.
    if (current.selection != end) change.value(current.copy(selection = end))
    focus.requestFocus()
    keyboard?.show()
}
