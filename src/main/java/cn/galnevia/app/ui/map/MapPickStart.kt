package cn.galnevia.app.ui.map

import com.baidu.mapapi.model.LatLng

/**
 * Where the shared map-pick picker starts, computed at the point of use.
 */
object MapPickStart {
    /**
     * Last-resort centre (Beijing) when neither a given coordinate nor a
     * `SearchLocationContext` coordinate is available.
     */
    val FALLBACK_CITY_CENTER = LatLng(39.915, 116.404)

    /**
     * Centre to start a pick at: [firstResult], else the coordinate held in
     * `SearchLocationContext`, else [FALLBACK_CITY_CENTER].
     */
    fun center(firstResult: LatLng?): LatLng =
        firstResult ?: SearchLocationContext.coordinate ?: FALLBACK_CITY_CENTER
}
