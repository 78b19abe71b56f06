/*
 * Serializable category pairing a name with a list of model names.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Both defaults let decoded JSON omit either field.
 */
@Serializable
data class CatalogCategory(
    val name: String = "",
    val models: List<String> = emptyList()
)
