/*
 * Serializable body with a required totalM and an optional career, which defaults to null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DistanceBody(
    val totalM: Long,
    val career: CareerBody? = null,
)
