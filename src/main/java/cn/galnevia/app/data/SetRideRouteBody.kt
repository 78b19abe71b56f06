/*
 * Serializable body with an optional route id that is null when omitted.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable data class SetRideRouteBody(val routeId: String? = null)
