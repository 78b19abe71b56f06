/*
 * Wraps a single nickname value so kotlinx.serialization can encode and decode it.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReplicateBody(val nickname: String)
