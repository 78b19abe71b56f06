/*
 * Serializable consent-sheet text; every field has a default, so JSON lacking any key still
 * decodes.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CruiseConsentTextDto(
    val version: Int = 0,
    val tag: String = "",
    val title: String = "",
    val lines: List<String> = emptyList(),
    val promise: String = "",
    val accept: String = "",
    val cancel: String = "",
    val sha256: String = "",
)
