/*
 * Serializable point holding two doubles, lat and lon.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
data class RestrictionPoint(val lat: Double, val lon: Double)
