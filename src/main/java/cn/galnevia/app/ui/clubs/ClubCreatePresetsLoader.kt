/*
 * A suspending block that awaits ClubBadgePresets.load() and stores the result in the shared
 * presets state, cast to a list of presets. The scope argument it receives is not used.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ClubBadgePreset
import cn.galnevia.app.data.ClubBadgePresets
import kotlinx.coroutines.CoroutineScope

internal class ClubCreatePresetsLoader(
    private val presets: MutableState<List<ClubBadgePreset>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        val result = ClubBadgePresets.load()
        presets.value = result as List<ClubBadgePreset>
    }
}
