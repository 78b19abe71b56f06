/*
 * Binds LenientListSerializer to MemberBenefitCard by passing a lambda that returns the card's
 * serializer.
 */
package cn.galnevia.app.data

object MemberBenefitCardListSerializer : LenientListSerializer<MemberBenefitCard>(
    { MemberBenefitCard.serializer() },
)
