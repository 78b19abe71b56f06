/*
 * A serializable body that carries a single asset id.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AvatarBindBody(val assetId: String)
