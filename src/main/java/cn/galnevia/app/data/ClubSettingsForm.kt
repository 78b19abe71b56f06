/*
 * Builds the editable form state from a ClubDetail, preferring pending review values and
 * normalizing the contact scope.
 */
package cn.galnevia.app.data

/** 编辑表单的工作态：公开资料/联系信息/城市/徽章/入会规则（若有待审草稿优先显示）。
 *  joinBrands 为入会品牌 id 列表。 */
data class ClubSettingsForm(
    val name: String = "",
    val intro: String = "",
    val wechatId: String = "",
    val showWechat: Boolean = true,
    val showQr: Boolean = true,
    val contactScope: String = "members",
    val cityRegionId: String = "",
    val cityName: String = "",
    val badgePreset: Int? = null,
    val joinMode: String = "open",
    val joinRegion: String = "any",
    val joinBrands: List<String> = emptyList(),
) {
    companion object {
        fun from(d: ClubDetail): ClubSettingsForm {
            // A detail without settings falls back to ClubSettings defaults, so both contact
            // toggles start true and the scope is members.
            val s = d.settings ?: ClubSettings()
            // Non-null pending name and intro win over the card's values; contactScope keeps only
            // "all", and any other value, such as "public" or an empty string, becomes "members".
            return ClubSettingsForm(
                name = s.review.pendingName ?: d.card.name,
                intro = s.review.pendingIntro ?: d.card.intro,
                wechatId = s.wechatId,
                showWechat = s.showWechat,
                showQr = s.showQr,
                contactScope = if (s.contactScope == "all") "all" else "members",
                cityRegionId = d.cityRegionId,
                cityName = d.card.cityName,
                badgePreset = d.card.badgePreset,
                joinMode = d.joinMode,
                joinRegion = d.joinRegion,
                joinBrands = d.joinBrands.map { it.id },
            )
        }
    }
}
