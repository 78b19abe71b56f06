/*
 * Wraps a list of Comment; decoding without an items field yields an empty list.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentsResponse(val items: List<Comment> = emptyList())
