/*
 * Packs the four share toggles into a string in the fixed order tags, mileage, rides, vehicle, and
 * rebuilds them from it.
 */
package cn.galnevia.app.ui.me

/** 分享时可选显示的维度,默认全开;以四位 0/1 串编解码。 */
internal data class RiderShareOptions(
    val tags: Boolean = true,
    val mileage: Boolean = true,
    val rides: Boolean = true,
    val vehicle: Boolean = true,
) {
    /**
     * Example: only tags on encodes as "1000".
     */
    fun encode(): String =
        listOf(tags, mileage, rides, vehicle).joinToString("") { if (it) "1" else "0" }
    companion object {
        const val KEY = "wt_rider_share_opts"
        /**
         * Null or any length other than four gives all-on defaults, and any character other than
         * '1' reads as off, so "10x1" turns only tags and vehicle on.
         */
        fun decode(s: String?): RiderShareOptions = if (s != null && s.length == 4) {
            RiderShareOptions(
                tags = s[0] == '1', mileage = s[1] == '1', rides = s[2] == '1', vehicle = s[3] == '1',
            )
        } else RiderShareOptions()
    }
}
