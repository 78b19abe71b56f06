/*
 * Holds one ride invitation as a kotlinx.serialization model. Each property is bound through
 * @SerialName to a key with the same spelling, so renaming a Kotlin property leaves the wire
 * format unchanged. The class is immutable, so changed state, such as a toggled interest, means
 * building a new copy. Beyond the ride fields, it carries values that describe the current viewer,
 * such as myInterested, isMine and distanceKm.
 */
package cn.galnevia.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title have no default, so decoding fails if either key is absent, while any other
 * missing key falls back to its default. Nullable types separate "not supplied" from a supplied
 * false or zero, which is why the rally flags, the coordinates and commentCount use null.
 */
@Serializable
data class RideInvite(
    @SerialName("id") val id: String,
    @SerialName("title") val title: String,
    @SerialName("initiatorNickname") val initiatorNickname: String = "",
    @SerialName("initiatorAvatarUrl") val initiatorAvatarUrl: String? = null,
    @SerialName("initiatorUserId") val initiatorUserId: String = "",
    @SerialName("initiatorLevel") val initiatorLevel: Int = 1,
    @SerialName("initiatorLevelTitle") val initiatorLevelTitle: String = "",
    @SerialName("initiatorIsMember") val initiatorIsMember: Boolean = false,
    @SerialName("initiatorGender") val initiatorGender: String = "unspecified",
    @SerialName("meetPoint") val meetPoint: String = "",
    @SerialName("meetLat") val meetLat: Double? = null,
    @SerialName("meetLon") val meetLon: Double? = null,
    @SerialName("endPoint") val endPoint: String? = null,
    @SerialName("endLat") val endLat: Double? = null,
    @SerialName("endLon") val endLon: Double? = null,
    @SerialName("meetTime") val meetTime: String? = null,
    @SerialName("capacity") val capacity: Int = 0,
    @SerialName("routeId") val routeId: String? = null,
    @SerialName("routeTitle") val routeTitle: String? = null,
    @SerialName("note") val note: String? = null,
    @SerialName("interestedCount") val interestedCount: Int = 0,
    @SerialName("myInterested") val myInterested: Boolean = false,
    @SerialName("isMine") val isMine: Boolean = false,
    @SerialName("distanceKm") val distanceKm: Double? = null,
    @SerialName("isOver") val isOver: Boolean = false,
    // 集结相关字段：缺省为 null
    @SerialName("rallyActive") val rallyActive: Boolean? = null,
    @SerialName("rallyCanOpen") val rallyCanOpen: Boolean? = null,
    @SerialName("myRallyMember") val myRallyMember: Boolean? = null,
    @SerialName("interestInvitePending") val interestInvitePending: Int? = null,
    @SerialName("interestInviteSent") val interestInviteSent: Int? = null,
    @SerialName("rallyFull") val rallyFull: Boolean? = null,
    @SerialName("rallyOnTheRoad") val rallyOnTheRoad: Boolean? = null,
    @SerialName("rallyEnded") val rallyEnded: Boolean? = null,
    @SerialName("commentCount") val commentCount: Int? = null,
)
