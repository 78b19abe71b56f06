package cn.galnevia.app.ui.common

import android.content.Intent
import cn.galnevia.app.data.AiPlanPt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Debug-only launch probes. In this build [install] does nothing and [stageLogin] is always false,
 * so every probe value keeps its default.
 */
object DebugProbes {

    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main.immediate skips
     * redispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // "lat,lng,label"; null unless both coordinates parse and the label is non-empty.
    private fun seedPoint(one: String): AiPlanPt? {
        val p = one.split(',')
        // For example, "31.2, 121.5,Camp" gives 31.2, 121.5 and "Camp"; fields past the third are
        // ignored.
        val lat = p.getOrNull(0)?.trim()?.toDoubleOrNull()
        val lng = p.getOrNull(1)?.trim()?.toDoubleOrNull()
        val label = p.getOrNull(2)?.trim().orEmpty()
        return if (lat != null && lng != null && label.isNotEmpty())
            AiPlanPt(lat, lng, label) else null
    }

    var loginAfterSec: Long? = null
        private set

    var viaSeed: List<AiPlanPt> = emptyList()
        private set
    var startSeed: AiPlanPt? = null
        private set

    var voicePrepareMs: Long = 0L
        private set

    var voiceBlurDp: Int? = null
        private set

    var endSeed: AiPlanPt? = null
        private set

    fun install(intent: Intent) {}

    fun stageLogin(): Boolean = false
}
