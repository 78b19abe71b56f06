/*
 * Carries a cruise status payload as one immutable serializable value.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * When a key is missing from the input, kotlinx serialization uses the default shown, so upsell
 * and consent stay null.
 */
@Serializable
data class CruiseStatusDto(
    val show: Boolean = false,
    val eligible: Boolean = false,
    val enabled: Boolean = false,
    val seat: String = "ok",
    val available: Boolean = true,
    val row: CruiseRowDto = CruiseRowDto(),
    val upsell: CruiseUpsellDto? = null,
    val consent: CruiseConsentTextDto? = null,
    val startExclusionM: Int = 300,
    val pollSec: Int = 2,
)
