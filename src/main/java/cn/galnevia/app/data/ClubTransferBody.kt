/*
 * Serializable body carrying a single userId field.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable data class ClubTransferBody(val userId: String)
