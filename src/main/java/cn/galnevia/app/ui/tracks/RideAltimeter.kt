package cn.galnevia.app.ui.tracks

import android.content.Context

/**
 * Source of altitude readings during a ride.
 */
interface RideAltimeter {
    /** Starts the readings; [onReading] receives each value.
     *  Returns false if it could not be started. */
    fun start(ctx: Context, onReading: (Double) -> Unit): Boolean

    /** Stops the readings. */
    fun stop()
}
