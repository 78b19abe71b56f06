/*
 * Serializable body wrapping one required code string without default.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RallyResolveBody(
    val code: String,
)
