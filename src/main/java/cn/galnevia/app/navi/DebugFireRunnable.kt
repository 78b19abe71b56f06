package cn.galnevia.app.navi

/**
 * Fires the next pending switch point with the debug trigger, if any is left.
 */
internal class DebugFireRunnable : Runnable {
    override fun run() {
        // Checked when it runs; an empty pending list makes this a no-op.
        if (NaviRoadSwitcher.pending.isNotEmpty()) NaviRoadSwitcher.apply(SwitchTrigger.DEBUG)
    }
}
