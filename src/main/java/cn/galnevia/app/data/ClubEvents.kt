/*
 * Broadcasts club changes on one shared flow; each helper wraps its argument in a ClubEvent and
 * emits without suspending.
 */
package cn.galnevia.app.data

import kotlinx.coroutines.flow.MutableSharedFlow

object ClubEvents {
    /**
     * With no replay, events sent while nobody collects are lost; tryEmit also drops them once 16
     * buffered events await a slow collector.
     */
    val flow = MutableSharedFlow<ClubEvent>(extraBufferCapacity = 16)

    fun card(c: ClubCard) {
        flow.tryEmit(ClubEvent.Card(c))
    }

    fun removed(id: String) {
        flow.tryEmit(ClubEvent.Removed(id))
    }

    fun touched(id: String?) {
        flow.tryEmit(ClubEvent.Touched(id))
    }
}
