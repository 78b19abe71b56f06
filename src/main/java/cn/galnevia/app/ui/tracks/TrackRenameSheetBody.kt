/*
 * Renders the rename sheet by wiring TrackRenameContent to a shared draft state. Edits overwrite
 * the draft, and cancel only closes the sheet. Confirm validates and normalizes the text, closes
 * the sheet, and commits inside the callback handed to closeTrackRenameSheet. commitRename then
 * skips onSave when the new name matches the normalized original.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import cn.galnevia.app.data.TrackTitle
import kotlinx.coroutines.CoroutineScope

/** 改名底栏的正文。 */
@Composable
internal fun ColumnScope.TrackRenameSheetBody(
    published: Boolean,
    draft: MutableState<TextFieldValue>,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    original: String,
    onSave: (String) -> Unit,
    autoFocus: Boolean,
) {
    TrackRenameContent(
        draft.value,
        published,
        { draft.value = it },
        { closeTrackRenameSheet(keyboard, scope, sheetState, onDismiss) },
        {
            // Invalid text makes confirm a no-op, so the sheet stays open with the draft
            // untouched.
            if (TrackTitle.isValidRename(draft.value.text)) {
                // s is captured as a val before closing, so the closing callback saves exactly
                // this value.
                val s = TrackTitle.normalize(draft.value.text)
                // The commit is passed as a trailing lambda, so closeTrackRenameSheet decides when
                // it runs.
                closeTrackRenameSheet(keyboard, scope, sheetState, onDismiss) {
                    commitRename(s, original, onSave)
                }
            }
        },
        Modifier
            .navigationBarsPadding()
            .imePadding(),
        autoFocus,
    )
}

/** 规范化后的新名字与原名不同时才保存。 */
private fun commitRename(s: String, original: String, onSave: (String) -> Unit) {
    // Both sides are normalized, so a draft that normalizes to the original's text triggers no
    // save.
    if (s != TrackTitle.normalize(original)) onSave(s)
}
