package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Outcome of a first-ride claim. `result` is the discriminator
 * (`won`/`taken`/`rejected`); the remaining fields are optional.
 */
@Serializable
data class FirstRideClaimResponse(
    val result: String,
    val firstRide: FirstRide? = null,
    val message: String? = null,
    val code: String? = null,
    val reason: String? = null,
    val coveragePct: Int? = null,
) {
    /**
     * Any result outside the three known strings, including different casing, maps to Unknown
     * instead of failing, so newer server values still deserialize.
     */
    val kind: FirstRideClaimKind
        get() = when (result) {
            "won" -> FirstRideClaimKind.Won
            "taken" -> FirstRideClaimKind.Taken
            "rejected" -> FirstRideClaimKind.Rejected
            else -> FirstRideClaimKind.Unknown
        }
}
