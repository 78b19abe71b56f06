package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** Result of publishing a route: its id and status. */
@Serializable
data class PublishRouteResult(val routeId: String, val status: String = "")
