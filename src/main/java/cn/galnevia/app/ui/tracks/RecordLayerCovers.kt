package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Counts the covers currently marked as open over the recording layer.
 */
object RecordLayerCovers {
    var count by mutableIntStateOf(0)
        private set

    /** Marks one cover as open for as long as this composable is in the tree. */
    @Composable
    fun Mark() {
        // Keyed on Unit, so the count rises once on entering composition and falls once on
        // leaving, not on each recomposition.
        DisposableEffect(Unit) {
            count += 1
            onDispose { count = (count - 1).coerceAtLeast(0) }
        }
    }
}
