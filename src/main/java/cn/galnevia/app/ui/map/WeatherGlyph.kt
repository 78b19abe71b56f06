/*
 * Maps a weather bucket string and a day flag to an R.drawable resource id, and keeps BUCKETS as
 * the named list of bucket strings.
 */
package cn.galnevia.app.ui.map

import cn.galnevia.app.R

/** R.drawable.ic_wx_* by canonical bucket + day flag. */
object WeatherGlyph {
    /**
     * Only "clear" and "partly-cloudy" read isDay to choose a day or night icon. Any other string
     * falls back to the thermostat icon, including "unknown" even though it is listed in BUCKETS.
     * For example, of("clear", false) gives ic_wx_clear_night.
     */
    fun of(bucket: String, isDay: Boolean): Int = when (bucket) {
        "clear"         -> if (isDay) R.drawable.ic_wx_sunny else R.drawable.ic_wx_clear_night
        "partly-cloudy" -> if (isDay) R.drawable.ic_wx_partly_cloudy_day else R.drawable.ic_wx_partly_cloudy_night
        "overcast"      -> R.drawable.ic_wx_cloud
        "rain"          -> R.drawable.ic_wx_rainy
        "thunder"       -> R.drawable.ic_wx_thunderstorm
        "snow"          -> R.drawable.ic_wx_snowy
        "sleet"         -> R.drawable.ic_wx_mix
        "fog"           -> R.drawable.ic_wx_foggy
        "haze"          -> R.drawable.ic_wx_foggy
        "dust"          -> R.drawable.ic_wx_air
        "tornado"       -> R.drawable.ic_wx_tornado
        else            -> R.drawable.ic_wx_thermostat
    }

    /** Canonical closed set of weather buckets. */
    val BUCKETS = listOf("clear","partly-cloudy","overcast","rain","thunder",
        "snow","sleet","fog","haze","dust","tornado","unknown")
}
