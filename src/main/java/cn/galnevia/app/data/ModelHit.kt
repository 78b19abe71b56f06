package cn.galnevia.app.data

/// A model matched on its own name, with its brand and category.
data class ModelHit(
    val brand: CatalogBrand,
    val category: String,
    val model: String,
    /// Generic-name alias; null when no alias is registered.
    val alias: String? = null,
)
