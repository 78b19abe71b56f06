/*
 * Captures location permission and service status at one moment, and its values do not update
 * afterwards.
 */
package cn.galnevia.app.ui.map

import android.content.Context

/** 定位权限与定位服务状态的一次快照 */
data class PermSnapshot(
    val any: Boolean,
    val fine: Boolean,
    val asked: Boolean,
    val serviceOn: Boolean
) {
    /** 定位可用(有定位权限且系统定位服务开启) */
    val usable get() = any && serviceOn

    companion object {
        /**
         * Reads all four flags from the context when it is called.
         */
        fun read(ctx: Context) = PermSnapshot(
            hasLocationPermission(ctx), hasFineLocation(ctx),
            locPermAsked(ctx), isLocationServiceOn(ctx)
        )
    }
}
