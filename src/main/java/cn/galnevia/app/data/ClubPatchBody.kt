/*
 * Serializable partial-update body for club settings, where a null field is left unset and isEmpty
 * detects a body with nothing set.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 俱乐部信息更新体（所有字段可选） */
@Serializable
data class ClubPatchBody(
    val name: String? = null,
    val intro: String? = null,
    val badgeAssetId: String? = null,
    val badgePreset: Int? = null,
    val qrAssetId: String? = null,
    val wechatId: String? = null,
    val showWechat: Boolean? = null,
    val showQr: Boolean? = null,
    val contactScope: String? = null,
    val cityRegionId: String? = null,
    val joinMode: String? = null,
    /** 加入区域 */
    val joinRegion: String? = null,
    /** 加入品牌 */
    val joinBrands: List<String>? = null,
) {
    /**
     * Data-class equality compares every property against an all-null instance, so
     * ClubPatchBody(showQr = false) is not empty.
     */
    val isEmpty: Boolean get() = this == ClubPatchBody()
}
