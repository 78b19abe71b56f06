/*
 * Turns a map-pick phase into the bottom card's title, subtitle and confirm-enabled flag.
 */
package cn.galnevia.app.ui.map

/** 底卡主标题/副标题纯函数。*/
object MapPickCardText {
    /**
     * A Resolved phase with a null name falls back to a generic label.
     */
    fun title(p: MapPickPhase): String = when (p) {
        MapPickPhase.Moving -> MapPickCopy.MOVING
        MapPickPhase.Resolving -> MapPickCopy.RESOLVING
        is MapPickPhase.Resolved -> p.name ?: "地图上选的点"
    }
    fun subtitle(p: MapPickPhase): String =
        if (p is MapPickPhase.Resolved) p.area.orEmpty() else ""
    /**
     * True in Resolving as well as Resolved, so only Moving disables confirm.
     */
    fun canUse(p: MapPickPhase): Boolean = p != MapPickPhase.Moving
}
