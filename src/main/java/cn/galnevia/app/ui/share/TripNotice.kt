/*
 * Shows a short-lived notice text that KeepFor clears after a delay; show bumps a counter that
 * restarts the timer.
 */
package cn.galnevia.app.ui.share

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

class TripNotice internal constructor() {
    var text by mutableStateOf<String?>(null); private set
    /**
     * Keys the clearing effect, so repeating the same text still restarts the timer.
     */
    private var seq by mutableIntStateOf(0)
    fun show(t: String) { text = t; seq++ }
    /** 每次 show 后停留 [ms] 毫秒再清空 text；再次 show 会重新计时. */
    @Composable internal fun KeepFor(ms: Long = 2800) {
        val s = seq
        // A count of 0 means nothing was shown yet, so no clearing is scheduled.
        LaunchedEffect(s) { if (s > 0) { delay(ms); text = null } }
    }
}
