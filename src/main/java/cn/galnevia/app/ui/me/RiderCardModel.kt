/*
 * Holds everything the rider profile card shows as one immutable value. Every field has a default,
 * so RiderCardModel() is a logged-out, unbanned rider with no stats, tags or badges.
 */
package cn.galnevia.app.ui.me

import cn.galnevia.app.data.RiderTagResult

/**
 * Data-class equality compares avatarBytes by array reference, so copies holding equal bytes in
 * different arrays are not equal.
 */
data class RiderCardModel(
    val loggedIn: Boolean = false,
    val banned: Boolean = false,
    val nickname: String = "",
    val avatarBytes: ByteArray? = null,
    val level: Int = 0,
    val levelTitle: String = "",
    val isMember: Boolean = false,
    val genderBadge: String? = null,
    val subtitle: String? = null,
    val tagsAvailable: Boolean = false,
    val tags: List<RiderTagResult> = emptyList(),
    val distanceM: Long = 0,
    val provinces: Int? = null,
    val rides: Int = 0,
    val vehicleName: String? = null,
    val vehicleKm: Int = 0,
    val vehiclePhotoId: String? = null,
    val badges: List<Badge> = emptyList(),
    val badgeText: String = "",
    val unread: Int = 0,
) {
    /** 尚无里程且无骑行场次。 */
    val isNew: Boolean get() = distanceM <= 0 && rides == 0
}
