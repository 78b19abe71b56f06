/*
 * Holds a club's review status, defaulting to no review; ClubReviewText reads state, kind and
 * rejectReason to build its message.
 */
package cn.galnevia.app.data

data class ClubReview(
    val state: String = "none",      // none / pending / rejected
    val kind: String? = null,
    val pendingName: String? = null,
    val pendingIntro: String? = null,
    val pendingBadgeUrl: String? = null,
    val pendingQrUrl: String? = null,
    val rejectReason: String? = null,
)
