/*
 * Serializable outcome of a report, made of two boolean flags.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Both flags have defaults, so decoding an empty object gives ok true and autoLimited false.
 */
@Serializable
data class ReportResult(val ok: Boolean = true, val autoLimited: Boolean = false)
