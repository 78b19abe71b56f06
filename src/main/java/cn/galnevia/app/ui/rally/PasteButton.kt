/*
 * Renders a text button that hands the context and five state holders to paste on click; busy is
 * not passed, but while it holds true the button is disabled, so clicks are ignored.
 */
package cn.galnevia.app.ui.rally

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasteButton(
    ctx: Context,
    raw: MutableState<String>,
    err: MutableState<String>,
    terminalErr: MutableState<Boolean>,
    needLogin: MutableState<Boolean>,
    pasteMiss: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            paste(ctx, raw, err, terminalErr, needLogin, pasteMiss)
        },
        enabled = !busy.value,
    ) { Text("粘贴") }
}
