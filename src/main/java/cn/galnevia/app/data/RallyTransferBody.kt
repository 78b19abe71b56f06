/*
 * Holds the single target user id, sent as a serializable request body.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RallyTransferBody(val toUserId: String)
