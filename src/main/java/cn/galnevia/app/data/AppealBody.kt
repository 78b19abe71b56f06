/*
 * Wraps appeal text in a single-field body that kotlinx.serialization can encode.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable data class AppealBody(val text: String)
