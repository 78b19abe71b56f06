/*
 * Holds the user's own join application state and times.
 */
package cn.galnevia.app.data

import java.time.Instant

/**
 * 本人入会申请状态。
 */
data class ClubApplication(
    val status: String,
    val createdAt: Instant? = null,
    val reapplyAt: Instant? = null,
) {
    /**
     * Only an exact "pending" counts.
     */
    val isPending: Boolean get() = status == "pending"
}
