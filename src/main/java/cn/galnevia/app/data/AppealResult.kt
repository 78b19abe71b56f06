/*
 * Serializable ok flag and id; missing fields decode as false and zero.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppealResult(val ok: Boolean = false, val id: Long = 0)
