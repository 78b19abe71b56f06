/*
 * Holds a serializable list of ride invites, empty by default.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing items field falls back to the empty list.
 */
@Serializable
data class RideList(val items: List<RideInvite> = emptyList())
