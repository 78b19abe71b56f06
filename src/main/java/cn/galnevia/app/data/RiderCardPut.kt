/*
 * Serializable rider card payload for a year, with tags and optional stats, plus a text signature
 * recomputed on every access.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RiderCardPut(
    val year: Int,
    val tags: List<RiderCardTagDto>,
    val vehicleName: String? = null,
    val publicStats: Boolean = false,
    val totalKm: Int? = null,
    val provinces: Int? = null,
) {
    /** Pipe-separated summary of all fields; a missing name becomes empty, missing numbers become -1. */
    val signature: String
        get() {
            // Tags keep list order, so reordering them changes the signature; no tags leaves an
            // empty segment.
            val tagsPart = tags.joinToString(",") { "${it.id}:${it.level}" }
            val v = vehicleName.orEmpty()
            val km = totalKm ?: -1
            val prov = provinces ?: -1
            return "$year|$tagsPart|${publicStats}|$v|$km|$prov"
        }
}
