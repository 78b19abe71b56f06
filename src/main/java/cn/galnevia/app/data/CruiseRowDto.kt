/*
 * Serializable row of four text fields, each defaulting to empty when missing from input.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CruiseRowDto(
    val title: String = "",
    val tag: String = "",
    val subtitle: String = "",
    val note: String = "",
)
