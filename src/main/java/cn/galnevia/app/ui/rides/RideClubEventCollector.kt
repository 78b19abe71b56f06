/*
 * Lets a ClubEvent flow be collected straight into ClubHomeState, with one Context fixed at
 * construction.
 */
package cn.galnevia.app.ui.rides

import android.content.Context

import cn.galnevia.app.data.ClubEvent
import cn.galnevia.app.ui.clubs.ClubHomeState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each club event to the shared [ClubHomeState].
 */
private class RideClubEventCollector(
    private val clubs: ClubHomeState,
    private val context: Context,
) : FlowCollector<ClubEvent> {
    /**
     * Keeps no state of its own; each emission goes straight through.
     */
    override suspend fun emit(value: ClubEvent) {
        clubs.handle(value, context)
    }
}
