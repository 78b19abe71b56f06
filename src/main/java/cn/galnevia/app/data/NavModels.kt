/*
 * Turns a semicolon-separated coordinate string into Baidu map LatLng points.
 */
package cn.galnevia.app.data

import com.baidu.mapapi.model.LatLng

// Parses "lon,lat;lon,lat;..." points; malformed entries are skipped.
fun parseBd09Polyline(s: String): List<LatLng> {
    if (s.isBlank()) return emptyList()
    val out = ArrayList<LatLng>(s.length / 20)
    for (part in s.split(';')) {
        val comma = part.indexOf(',')
        // A missing or leading comma leaves no longitude text, so the entry is skipped.
        if (comma <= 0) continue
        val lon = part.substring(0, comma).toDoubleOrNull() ?: continue
        val lat = part.substring(comma + 1).toDoubleOrNull() ?: continue
        // LatLng takes latitude first, so the pair is swapped.
        out.add(LatLng(lat, lon))
    }
    return out
}
