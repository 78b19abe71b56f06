/*
 * The three possible outcomes of choosing a fuel basis: a named vehicle with its rate, electric,
 * or fallback.
 */
package cn.galnevia.app.data

/** 油耗口径来源(见 [FuelEstimate.basis])。 */
sealed interface FuelBasis {
    data class Vehicle(val name: String, val category: String, val litersPer100km: Double) : FuelBasis
    data object Electric : FuelBasis
    data object Fallback : FuelBasis
}
