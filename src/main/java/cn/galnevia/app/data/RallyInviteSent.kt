/*
 * Serializable wrapper for one optional sent count, null when the key is missing.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RallyInviteSent(val sent: Int? = null)
