/*
 * Serializable body with one required surface string, so decoding fails when the field is missing.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable data class SetSurfaceBody(val surface: String)
