/*
 * Serializable wrapper holding the text of a club comment.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ClubCommentBody(val text: String)
