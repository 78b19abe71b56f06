package cn.galnevia.app.data

import kotlin.math.max

/** True when the ride has lean data or any hard acceleration or braking. */
val RideStats.hasAnything: Boolean
    get() = hasLean || hardAccel + hardBrake > 0

/** The ride's braking events. */
val RideStats.brakeEvents: List<RideStats.Event>
    get() = events.filter { it.kind == RideStats.Kind.BRAKE }

/** A non-negative g value with two decimals, e.g. "0.45". */
fun RideStats.Companion.gText(x: Double): String {
    // Clamps negatives to zero and rounds to hundredths. 0.456 gives 46, shown as "0.46", and
    // padding turns 5 into "0.05".
    val c = Math.round(max(0.0, x) * 100).toInt()
    return "${c / 100}.${(c % 100).toString().padStart(2, '0')}"
}

fun RideStats.Companion.brakeLabel(g: Double): String = "急减速 ${gText(g)} g"
