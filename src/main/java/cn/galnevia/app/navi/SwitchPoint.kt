/*
 * Describes a route point by coordinates, road and name, with optional relay nodes and vehicle;
 * viaIndex, atDistM, viaIndexOrig and droppedByYaw are mutable for later updates.
 */
package cn.galnevia.app.navi

import com.baidu.navisdk.adapter.BNRoutePlanNode

data class SwitchPoint(
    var viaIndex: Int?,
    val lat: Double,
    val lon: Double,
    var atDistM: Int,
    val road: RoadType,
    val name: String,
    val nextTo: String? = null,
    val relayNodes: List<BNRoutePlanNode>? = null,
    val relayVehicle: NaviVehicle = NaviVehicle.MOTO,
    val nearM: Float = 1500f,
    val forceRelay: Boolean = false,
    val noticeOnly: Boolean = false,
    val bannerText: String? = null,
    val approachFillers: Int? = null,
    val approachJoined: Boolean = false,
    var viaIndexOrig: Int? = null,
    var droppedByYaw: Boolean = false,
) {
    /**
     * A null viaIndex renders as a dash.
     */
    val viaLabel: String get() = viaIndex?.toString() ?: "-"
}
