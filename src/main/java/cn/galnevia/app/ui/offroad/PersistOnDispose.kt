/*
 * Saves the newest draft, after normalizing it, once Compose disposes this effect result.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** 退出时把最新草稿规整后落盘。 */
private class PersistOnDispose(
    private val latest: State<OffroadImport>,
    private val store: OffroadImportStore,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads latest.value only at dispose time, so edits made after the effect started are
        // still saved.
        persist(store, latest.value.normalized())
    }
}
