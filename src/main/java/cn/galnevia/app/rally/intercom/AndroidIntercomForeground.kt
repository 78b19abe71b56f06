/*
 * Implements IntercomForeground by forwarding each call to IntercomService's companion, so running
 * state and the exit handler live on the service, not on this instance.
 */
package cn.galnevia.app.rally.intercom

import android.content.Context

/**
 * [IntercomForeground] 的实现——薄委托到 [IntercomService] 的 companion，
 * 使用 applicationContext。
 */
class AndroidIntercomForeground(context: Context) : IntercomForeground {
    /**
     * Keeps only the application context, so the caller's context is not retained.
     */
    private val app: Context = context.applicationContext

    override fun start(rideId: String): IntercomService.StartResult = IntercomService.start(app, rideId)

    override fun stop() = IntercomService.stop(app)

    override val isRunning: Boolean get() = IntercomService.inForeground

    /**
     * Passing null clears the handler stored on the service.
     */
    override fun setExitHandler(handler: (() -> Unit)?) {
        IntercomService.onExitRequested = handler
    }
}
