/*
 * Holds the four ride phase names as plain string constants.
 */
package cn.galnevia.app.data

/** Ride phase names. */
object RideState {
    const val DETACHED = "detached"
    const val GATHERING = "gathering"
    const val PENDING = "pending"
    const val RIDING = "riding"
}
