/*
 * Serializable request body that carries only the userId of the member to kick.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RallyKickBody(val userId: String)
