/*
 * Holds one club's full detail, meaning its ClubCard plus creator, owner, join rules and
 * application state; every other field has a default, so a partial detail still builds.
 */
package cn.galnevia.app.data

data class ClubDetail(
    val card: ClubCard,
    val cityRegionId: String = "",
    val creatorName: String = "",
    val ownerName: String = "",
    val contact: ClubContact? = null,
    val settings: ClubSettings? = null,
    val queued: Boolean = false,
    val creatorId: String? = null,
    val creatorLevel: Int = 0,
    val creatorLevelTitle: String = "",
    val creatorAvatarUrl: String? = null,
    val ownerAvatarUrl: String? = null,
    val joinMode: String = "open",
    val joinRegion: String = "any",
    val joinRegionName: String = "",
    val joinBrands: List<ClubBrandRef> = emptyList(),
    val myApplication: ClubApplication? = null,
    val pendingApplications: Int = 0,
) {
    /**
     * Read from card on each access, so id always matches the wrapped card.
     */
    val id get() = card.id
}
