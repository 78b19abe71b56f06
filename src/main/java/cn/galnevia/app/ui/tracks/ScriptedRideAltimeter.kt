/*
 * Test altimeter: start keeps the callback unless built unavailable, feed pushes a given altitude
 * through it, and after stop later feeds do nothing.
 */
package cn.galnevia.app.ui.tracks

import android.content.Context

/** [available] 控制是否可用；[feed] 把一个高度值（m）直接交给 onReading。 */
internal class ScriptedRideAltimeter(private val available: Boolean = true) : RideAltimeter {
    private var onReading: ((Double) -> Unit)? = null
    override fun start(ctx: Context, onReading: (Double) -> Unit): Boolean {
        if (!available) return false
        this.onReading = onReading
        return true
    }
    fun feed(v: Double) { onReading?.invoke(v) }
    override fun stop() { onReading = null }
}
