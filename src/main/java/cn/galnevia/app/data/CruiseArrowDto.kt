/*
 * Serializable arrow record whose fields all have defaults, so keys missing from the input decode
 * to empty values.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CruiseArrowDto(
    val dir: String = "",
    val emph: Boolean = false,
    val phases: List<CruisePhaseDto> = emptyList(),
)
