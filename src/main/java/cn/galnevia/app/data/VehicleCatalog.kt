/*
 * Reads trimmed strings out of JSON leniently, giving empty results instead of errors when an
 * element is null or has the wrong type.
 */
package cn.galnevia.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Numbers and blank strings are skipped, so [" a ", 1, ""] yields ["a"].
 */
internal fun JsonElement?.strings(): List<String> =
    (this as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { v -> v.isString }?.content?.trim()?.ifEmpty { null } }
        .orEmpty()

internal fun JsonElement?.text(): String =
    (this as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
        .orEmpty()
