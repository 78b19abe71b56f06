package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.RideInvite

/**
 * Optional extras for a ride page: the loaded route's own numbers ([routeKm] / [routeDurationS] /
 * [routePolyline]), creator data ([actions] / [invitePending] / [inviteSent]) and [commentsCanned].
 * The nullable fields default to null.
 *
 * [reloadRide] and [onCommentsChanged] default to no-ops.
 */
data class RidePageContext(
    val ride: RideInvite? = null,
    val actions: RideActions? = null,
    val routeKm: Double? = null,
    val routeDurationS: Int? = null,
    val routePolyline: String? = null,
    val invitePending: Int? = null,
    val inviteSent: Int? = null,
    val commentsCanned: List<Comment>? = null,
    val onCommentsChanged: () -> Unit = {},
    val reloadRide: suspend () -> Unit = {},
)
