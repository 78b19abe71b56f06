/*
 * Serializable pair of a nickname and an integer rating value.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RateBody(val nickname: String, val value: Int)
