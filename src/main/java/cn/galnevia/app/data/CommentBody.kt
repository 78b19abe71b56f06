/*
 * Pairs a nickname with comment text, both required, as a serializable value.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentBody(val nickname: String, val text: String)
