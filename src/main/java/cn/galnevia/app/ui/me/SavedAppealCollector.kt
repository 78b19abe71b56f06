/*
 * Collects a string flow by storing each emitted value in a Compose state.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.FlowCollector

private class SavedAppealCollector(private val savedAppealDelegate: MutableState<String>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Delegation makes the assignment below set the state's value, so readers see the latest
        // emission.
        var savedAppeal by savedAppealDelegate
        savedAppeal = value
    }
}
