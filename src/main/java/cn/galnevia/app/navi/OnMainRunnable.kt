package cn.galnevia.app.navi

/**
 * Runs the given work when posted to the main handler.
 */
internal class OnMainRunnable(private val work: () -> Unit) : Runnable {
    /**
     * The work runs on whatever thread executes this Runnable.
     */
    override fun run() = work()
}
