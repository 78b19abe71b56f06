/*
 * Serializable request body that wraps a batch of tick points under points.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CruiseTickBody(val points: List<CruiseTickPointDto>)
