/*
 * Holds the serializable description of the latest Android release: version, size, hash, download
 * URL and notes.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds even when keys are absent.
 */
@Serializable
data class AndroidLatestDto(
    val versionCode: Long = 0L,
    val versionName: String = "",
    val sizeBytes: Long = 0L,
    val sha256: String = "",
    val url: String = "",
    val notes: List<String> = emptyList(),
)
