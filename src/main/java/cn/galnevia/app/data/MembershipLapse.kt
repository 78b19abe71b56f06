/*
 * Builds card texts from a serializable lapse record: a kind of "subscription" selects
 * subscription wording, while null or any other kind selects membership wording, and cnDateText
 * formats expiredAt only when it is non-empty.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 过期降级说明:订阅或会员当前已过期。
 *
 *  [expiredAt] 为空串表示缺失 → 不显示到期日。
 */
@Serializable
data class MembershipLapse(
    val kind: String? = null,
    val expiredAt: String = "",
) {
    /** kind 为 "subscription" 时为订阅过期,否则为会员过期。 */
    val isSubscription: Boolean get() = kind == "subscription"

    /** 过期日文案;[expiredAt] 为空 → null。 */
    val expiredText: String? get() = if (expiredAt.isEmpty()) null else cnDateText(expiredAt)

    /** 控制卡标题:订阅过期 vs 会员过期。 */
    val title: String get() = if (isSubscription) "订阅已过期" else "会员已过期"

    /** 状态行("<日期>到期 · 续订/开通即可恢复全部权益");日期缺失 → **null**。 */
    val statusLine: String?
        get() {
            // An empty expiredAt makes this return null, so no dateless status line is produced.
            val day = expiredText ?: return null
            return if (isSubscription) "${day}到期 · 续订即可恢复全部权益" else "${day}到期 · 开通即可恢复全部权益"
        }

    /** 已下载地图保留说明(按是否订阅文案分叉)。 */
    val offlineMapNote: String get() = if (isSubscription)
        "已下载的地图仍可正常使用,不会被删除;新增下载与更新需要续订。"
    else
        "已下载的地图仍可正常使用,不会被删除;新增下载与更新需要开通会员。"
}
