/*
 * Serializable consent body; neither field has a default, so decoding fails when either is absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CruiseConsentBody(
    val version: Int,
    val textSha256: String,
)
