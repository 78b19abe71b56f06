package cn.galnevia.app.ui.map

import cn.galnevia.app.data.PlaceFormatter
import cn.galnevia.app.data.RegeoPlace

import java.util.Locale

/**
 * Naming logic for a reverse-geocoded map-picked point: place name,
 * administrative-area label and cache key.
 */
object MapPickNaming {
    /** Name used when reverse geocoding produced no usable place name. */
    const val FALLBACK_NAME = "地图上选的点"

    /**
     * Picks the first non-blank candidate, after [PlaceFormatter.scrub],
     * out of inside-region, street, town and district.
     *
     * Returns null when every candidate is blank.
     */
    fun name(p: RegeoPlace?): String? {
        if (p == null) return null
        // List order is the priority: street is used only when the inside-region is blank, and so
        // on down to district. A null insideRegion is turned into an empty string first.
        for (candidate in listOf(p.insideRegion.orEmpty(), p.street, p.town, p.district)) {
            val scrubbed = PlaceFormatter.scrub(candidate)
            if (scrubbed.isNotEmpty()) return scrubbed
        }
        return null
    }

    /**
     * Like [name] but returns [FALLBACK_NAME] when the geocoder
     * produced nothing useful.
     */
    fun displayName(p: RegeoPlace?): String =
        name(p) ?: FALLBACK_NAME

    /**
     * Builds the "province city district" label, space-separated. Blank
     * parts are dropped, as is a part equal to the one before it. Empty
     * when all three parts are blank.
     */
    fun area(p: RegeoPlace?): String {
        if (p == null) return ""
        val parts = mutableListOf<String>()
        for (raw in listOf(p.province, p.city, p.district)) {
            val part = PlaceFormatter.scrub(raw)
            // Only the last kept part is compared, so a city equal to its province is dropped. For
            // example, "A", "A", "B" gives "A B".
            if (part.isNotEmpty() && parts.lastOrNull() != part) {
                parts.add(part)
            }
        }
        return parts.joinToString(" ")
    }

    /** Cache key: each axis rounded to 4 decimals. */
    fun cacheKey(lat: Double, lon: Double): String =
        String.format(Locale.US, "%.4f,%.4f", lat, lon)
}
