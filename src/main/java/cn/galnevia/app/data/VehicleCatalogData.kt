/*
 * Holds a versioned list of brands; missing JSON fields fall back to empty defaults.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VehicleCatalogData(
    val version: String = "",
    val brands: List<CatalogBrand> = emptyList(),
)
