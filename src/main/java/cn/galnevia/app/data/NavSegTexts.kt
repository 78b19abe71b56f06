/*
 * Serializable pair of optional header and disclaimer texts, each defaulting to null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NavSegTexts(
    val header:     String? = null,
    val disclaimer: String? = null,
)
