/*
 * Serializable benefit card with three required fields; MemberBenefitCards.visible filters cards
 * by key.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MemberBenefitCard(
    val key: String,
    val title: String,
    val sub: String,
)
