/*
 * Carries one nickname string as a kotlinx.serialization serializable data class.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable data class RenameBody(val nickname: String)
