/*
 * Holds a serializable string fp and integer ver, compared by value.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncMark(val fp: String, val ver: Int)
