/*
 * Serializable body carrying just one required anonymous flag.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * No default on anonymous, so decoding fails if the field is absent.
 */
@Serializable
data class FirstRideNameBody(val anonymous: Boolean)
