/*
 * Serializable wrapper around one code string, encoded as a single field.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RedeemBody(val code: String)
