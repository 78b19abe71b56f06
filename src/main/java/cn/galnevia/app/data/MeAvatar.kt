/*
 * Serializable avatar record; every field has a default, so JSON may omit any key, status falling
 * back to "active".
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeAvatar(
    val assetId: String = "",
    val status: String = "active",
    val url: String? = null,
    val source: String? = null,
)
