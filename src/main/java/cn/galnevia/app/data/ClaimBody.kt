/*
 * Wire body holding a single boolean `force` flag.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes this with one field named `force`.
 */
@Serializable
data class ClaimBody(val force: Boolean)
