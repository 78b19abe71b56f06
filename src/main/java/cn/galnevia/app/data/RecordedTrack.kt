/*
 * Stores one recorded track's totals and its publishing details as a kotlinx-serializable record;
 * the var fields can be changed in place after creation, while the measured totals stay fixed.
 */
package cn.galnevia.app.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; a missing id or createdAt then gets a fresh
 * random UUID or the current time.
 */
@Serializable
data class RecordedTrack(
    val id: String = UUID.randomUUID().toString(),
    var title: String,
    val createdAt: Long = System.currentTimeMillis(),
    val distanceM: Int,
    val durationS: Int,
    val maxSpeedKmh: Int,
    val avgSpeedKmh: Int,
    val ascentM: Int,
    val shape: String? = null,
    val pauseCount: Int? = null,
    val elevSource: String? = null,
    var published: Boolean = false,
    var startName: String? = null,
    var endName: String? = null,
    var tags: List<String>? = null,
    var publishedDistanceM: Int? = null,
    var aiSummary: String? = null,
    // When published, the server-side route id + title.
    var publishedRouteId: String? = null,
    var publishedTitle: String? = null,
    // Owner identity name of the author.
    var owner: String? = null)
