/*
 * Tests whether a latitude/longitude pair falls inside one fixed rectangle.
 */
package cn.galnevia.app.data

object ChinaBBox {
    /**
     * The edges count as inside, so (54.0, 136.0) gives true, while (2.9, 100.0) gives false.
     */
    fun contains(lat: Double, lon: Double): Boolean =
        lat >= 3.0 && lat <= 54.0 && lon >= 73.0 && lon <= 136.0
}
