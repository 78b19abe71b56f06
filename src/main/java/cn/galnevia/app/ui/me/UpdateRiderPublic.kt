/*
 * Writes the store's result into error, then clears working. If setPublic throws, neither state
 * changes.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.RiderTagStore

internal suspend fun updateRiderPublic(
    on: Boolean,
    error: MutableState<String?>,
    working: MutableState<Boolean>,
) {
    val err = RiderTagStore.setPublic(on)
    error.value = err
    working.value = false
}
