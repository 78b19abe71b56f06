package cn.galnevia.app.data

import com.baidu.mapapi.model.LatLng
import kotlinx.serialization.Serializable

/**
 * 途经点。[leg] 段编号,默认 0;[road] 道路方式,默认 "national"。
 * [latLng] 由 [lat]/[lon] 现算,不参与序列化。
 */
@Serializable data class NavVia(
    val lat: Double,
    val lon: Double,
    val name: String? = null,
    val leg: Int = 0,
    val road: String = "national",
) { val latLng: LatLng get() = LatLng(lat, lon) }
