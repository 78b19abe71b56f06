/*
 * Holds one point as a serializable latitude and longitude pair of Double values.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzePt(val lat: Double, val lon: Double)
