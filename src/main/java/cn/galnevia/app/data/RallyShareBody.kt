/*
 * Holds a serializable share setting: a required on flag plus optional version, hash, consent and
 * precision fields.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding needs "on"; any other missing field takes its default.
 */
@Serializable
data class RallyShareBody(
    val on: Boolean,
    val policyVersion: String? = null,
    val textSha256: String? = null,
    val ageConfirmed: Boolean = false,
    val watchOptIn: Boolean = false,
    val precision: String = "full",
)
