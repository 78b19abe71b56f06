/*
 * Serializable like and dislike counts plus myRating; absent fields decode as zero.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RateResult(
    val likeCount: Int = 0,
    val dislikeCount: Int = 0,
    val myRating: Int = 0
)
