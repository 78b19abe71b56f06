/*
 * Holds one catalog brand decoded with kotlinx.serialization, with every field defaulted so
 * missing keys decode as empty values. The loosely shaped aka, aliases and noOfficialPhotos fields
 * stay as raw JSON and are read into typed views on demand, most of them cached lazily on first
 * access.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

@Serializable
data class CatalogBrand(
    val key: String = "",
    val name: String = "",
    val nameEn: String = "",
    val country: String = "",
    val color: String = "",
    val mono: String = "",
    val logo: Boolean = false,
    val categories: List<CatalogCategory> = emptyList(),
    val aka: JsonElement? = null,
    val aliases: JsonElement? = null,
    val noOfficialPhotos: JsonElement? = null,
) {
    /**
     * Recomputed on each access; an aka given as a string or array counts as absent.
     */
    val hasAka: Boolean get() = aka is JsonObject
    val akaNames: List<String> by lazy { (aka as? JsonObject)?.get("names").strings() }
    val akaPinyin: String by lazy { (aka as? JsonObject)?.get("pinyin").text() }
    val akaInitials: String by lazy { (aka as? JsonObject)?.get("initials").text() }

    /**
     * Only an object-shaped aliases value contributes entries, keyed by model name.
     */
    private val aliasMap: Map<String, List<String>> by lazy {
        (aliases as? JsonObject)?.mapValues { it.value.strings() }.orEmpty()
    }

    /**
     * Unknown models yield an empty list, never null.
     */
    fun aliasesOf(model: String): List<String> = aliasMap[model].orEmpty()

    /**
     * False when the value is missing, non-primitive, or not readable as a boolean.
     */
    val hasNoOfficialPhotos: Boolean by lazy {
        (noOfficialPhotos as? JsonPrimitive)?.booleanOrNull == true
    }

    /**
     * Compares against four ISO codes, so an empty country yields false.
     */
    val isDomestic: Boolean
        get() = country == "CN" || country == "TW" || country == "HK" || country == "MO"

    /**
     * The first match wins, so a duplicated category name hides later ones.
     */
    fun category(name: String?): CatalogCategory? = categories.firstOrNull { it.name == name }

    /** Every model of the brand paired with the name of its category. */
    val allModels: List<Pair<String, String>>
        get() = buildList {
            // Pairs follow category order, then model order within each category.
            categories.forEach { category -> category.models.forEach { add(it to category.name) } }
        }
}
