/*
 * Serializable pair of a tier number and a title, each optional when decoding.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverLocalTier(val tier: Int = 0, val title: String = "")
