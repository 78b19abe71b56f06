package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * NavLeg — one segment of a navigation route.
 *
 * All fields are defaulted, so any of them may be missing from the input.
 */
@Serializable
data class NavLeg(
    val seq: Int = 0,
    val engine: String = "car",
    val road: String = "national",
    val restricted: Boolean = false,
    val urban: Boolean = false,
    val from: String? = null,
    val to: String? = null,
    val distM: Int = 0,
    val durS: Int = 0,
    val reason: String? = null,
    val polyline: String? = null,
    val canToggle: Boolean = false,
    val key: String? = null,
    val navEngine: String? = null,
    val motoRule: String? = null,
    val capsule: NavLegCapsule? = null,
    val reasonTone: String? = null,
    val carNavCaveat: Boolean? = null,
    val hint: String? = null,
    val compact: Boolean? = null,
    // Structured per-leg restriction objects, decoded by a custom list serializer.
    @Serializable(with = LegRestrictionListSerializer::class)
    val restrictions: List<LegRestriction>? = null
) {
    /**
     * Exact, case-sensitive match on engine; a leg with engine omitted defaults to "car", so
     * isMoto is false unless the input names "moto".
     */
    val isMoto: Boolean get() = engine == "moto"
    /**
     * Likewise exact on road; an omitted road reads as "national", never express.
     */
    val isExpress: Boolean get() = road == "express"
}
