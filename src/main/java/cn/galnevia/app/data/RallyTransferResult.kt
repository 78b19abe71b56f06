/*
 * Serializable reply whose fields all default to null, so any field missing from the decoded
 * payload stays null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RallyTransferResult(
    val ok: Boolean? = null,
    val toUserId: String? = null,
    val toNickname: String? = null,
    val expiresAt: String? = null,
    val alreadyPending: Boolean? = null,
    val disabled: Boolean? = null,
    val notice: String? = null,
)
