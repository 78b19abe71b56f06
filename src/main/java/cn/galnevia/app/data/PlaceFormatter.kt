/*
 * Turns a reverse-geocoded place into a short label whose detail follows location accuracy. tier
 * yields fine, coarse or nothing from the radius band, the live and reduced flags and a China
 * bounding box, then format joins the scrubbed parts.
 */
package cn.galnevia.app.data

object PlaceFormatter {

    // Matches house, building, unit, room and floor numbers, which must not be shown
    private val HOUSE_NUMBER = listOf(
        Regex("[0-9０-９]+\\s*(号|弄|栋|幢|单元|室|层|楼)"),
        Regex("[一二三四五六七八九十百零〇两]+\\s*(号|栋|幢|单元|室)"),
    )

    fun acceptsRegion(tag: String?): Boolean {
        val t = tag?.trim() ?: return false
        return "住宅区" in t || "园区" in t
    }

    fun scrub(s: String): String {
        val t = s.trim()
        // One match blanks the whole part, so "中山路12号" becomes "" and format drops it rather than
        // showing a trimmed street.
        return if (HOUSE_NUMBER.any { it.containsMatchIn(t) }) "" else t
    }

    enum class Tier { FINE, COARSE }

    // 0 = fine, 1 = coarse (also when the radius is unknown), 2 = too imprecise
    fun band(radiusM: Double?): Int = when {
        radiusM == null || radiusM <= 0 -> 1
        radiusM <= FINE_RADIUS_M -> 0
        radiusM <= COARSE_RADIUS_M -> 1
        else -> 2
    }

    fun format(p: RegeoPlace, tier: Tier): String? {
        if (tier == Tier.FINE) {
            val street = listOf(p.street, p.insideRegion ?: "")
                .map(::scrub).filter { it.isNotEmpty() }
            // When every street part is scrubbed away, a fine label falls through to district and
            // town.
            if (street.isNotEmpty()) return street.joinToString(SEPARATOR)
        }
        val district = listOf(p.district, p.town)
            .map(::scrub).filter { it.isNotEmpty() }
        if (district.isEmpty()) return null
        return district.joinToString(SEPARATOR)
    }

    fun tier(lat: Double, lon: Double, radiusM: Double?, live: Boolean, reduced: Boolean): Tier? {
        if (reduced || !ChinaBBox.contains(lat, lon)) return null
        return when (band(radiusM)) {
            // A fine radius gives street detail only for a live fix; otherwise it drops to coarse.
            0 -> if (live) Tier.FINE else Tier.COARSE
            1 -> Tier.COARSE
            else -> null
        }
    }

    const val FINE_RADIUS_M = 200.0
    const val COARSE_RADIUS_M = 3000.0

    const val SEPARATOR = " · "
}
