/*
 * Builds a composable lambda that draws a Save text button. Clicking it calls commitSave with the
 * view model, locate gate, context and draft. The callback passed to commitSave stores its String?
 * result in saveDraft, with null becoming an empty string.
 */
package cn.galnevia.app.ui.createroute

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.galnevia.app.ui.nav.LocateGate

/**
 * Save button: commits the draft through commitSave when clicked.
 */
internal fun SaveButton(
    vm: CreateRouteViewModel,
    context: Context,
    locate: LocateGate,
    saveDraft: MutableState<String>,
    draft: String,
): @Composable () -> Unit = {
    TextButton(onClick = { commitSave(vm, locate, context, { saveDraft.value = it.orEmpty() }, draft) }) {
        Text("保存")
    }
}
