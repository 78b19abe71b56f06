/*
 * Serializable wrapper holding a single required string id.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteIdResult(val id: String)
