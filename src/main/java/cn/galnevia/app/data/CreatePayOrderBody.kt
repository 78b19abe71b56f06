/*
 * Pairs product and channel strings, both required with no defaults, for serialization.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreatePayOrderBody(val product: String, val channel: String)
