/*
 * Holds a remote app configuration decoded from JSON with kotlinx.serialization: version floors,
 * store links, notice texts, feature flags and benefit lists. Every property has a default, so a
 * partial payload still decodes. The alongBenefits and memberBenefitCards lists go through their
 * own serializers. androidLatest and tts stay raw JsonElement values for callers to read.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Because every constructor parameter has a default, AppConfigDto() builds a complete instance,
 * and a missing JSON key takes its default instead of failing the decode. Nullable flags such as
 * landscapeEnabled stay null when absent, which keeps "not sent" apart from an explicit false.
 */
@Serializable
data class AppConfigDto(
    val minVersionIOS: String = "",
    val minVersionAndroid: String = "",
    val storeUrlIOS: String = "",
    val storeUrlAndroid: String = "",
    val notice: String = "",
    val shareLandingUrl: String = "",
    val earlyBirdSeatsLeft: Int? = null,
    val naviTeamPins: Boolean = true,
    val smsLogin: Boolean = true,
    val rideHardAccelG: Double? = null,
    val rallyVoice: Boolean = false,
    val vehicleTeaser: Boolean = false,
    val memberBenefits: List<String> = emptyList(),
    @Serializable(with = StringLenientListSerializer::class)
    val alongBenefits: List<String> = emptyList(),
    val alongChargeEnabled: Boolean = false,
    val alongViaEnabled: Boolean? = null,
    @Serializable(with = MemberBenefitCardListSerializer::class)
    val memberBenefitCards: List<MemberBenefitCard> = emptyList(),
    val cruiseOffered: Boolean = false,
    val cruiseBenefit: String? = null,
    val clubBenefit: String? = null,
    val clubIntro: String? = null,
    val clubCommentMaxChars: Int? = null,
    val redeemCodes: Boolean = false,
    val giftBenefit: String? = null,
    val memberSummary: String? = null,
    val memberPitch: String? = null,
    val androidLatest: kotlinx.serialization.json.JsonElement? = null,
    val tts: kotlinx.serialization.json.JsonElement? = null,
    val meFootprintEmpty: String? = null,
    val meRoutesEmpty: String? = null,
    val meAchievementsSub: String? = null,
    val mapApprovalNotice: String? = null,
    val mapApprovalNoticeOnStoreHome: Boolean? = null,
    val landscapeEnabled: Boolean? = null,
    val naviQuitIntercept: Boolean? = null,
    val clubsEnabled: Boolean? = null,
    val homeClusterMaxZoom: Int? = null,
    val tamperBlock: Boolean? = null
)
