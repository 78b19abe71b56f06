/*
 * Serializable result holding an optional surface string; it is null when absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SetSurfaceResult(val surface: String? = null)
