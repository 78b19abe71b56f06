/*
 * Holds the "me" screen's footprint, unread count and optional first-ride count.
 */
package cn.galnevia.app.ui.me

import cn.galnevia.app.data.Footprint

data class MeState(
    val footprint: Footprint? = null,
    val unread: Int = 0,
    val firstRideCount: Int? = null,
)
