/*
 * Serializable pair of optional text and tone strings, both defaulting to null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NavLegCapsule(
    val text: String? = null,
    val tone: String? = null,
)
