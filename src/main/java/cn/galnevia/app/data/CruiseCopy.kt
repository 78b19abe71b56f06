/*
 * Holds fixed Chinese strings for the forward road-conditions feature. They cover an upsell panel,
 * a consent sheet with a privacy promise and buttons, and the status and error messages of the
 * on/off switch.
 */
package cn.galnevia.app.data

/**
 * 前方路况相关文案。
 */
object CruiseCopy {

    const val TITLE = "前方路况"

    // ── 升级引导 ──────────────────────────────────────────────

    const val UPSELL_TITLE = "前方路况"

    /**
     * This is a val rather than a const because const allows only primitives and String.
     */
    val UPSELL_LINES = listOf(
        "骑行记录时,地图上提示前方红绿灯读秒、限速和急弯、陡坡等路况。",
        "开通年费或终身会员即可开启。",
    )

    const val UPSELL_CTA = "开通年费或终身会员"

    // ── 隐私协议弹层 ──────────────────────────────────────────

    const val CONSENT_TITLE = "开启前方路况"

    val CONSENT_LINES = listOf(
        "骑行记录时,地图上提示前方红绿灯读秒、限速和急弯、陡坡等路况。",
        "仅供参考,以现场信号灯和标志为准。",
    )

    const val CONSENT_PROMISE =
        "开启后,记录骑行时的实时位置将提供给合作地图服务商,用于前方路况提醒;出发地附近不提供,我们不保存这些位置。可随时在此关闭。"

    const val ACCEPT = "同意并开启"

    const val CANCEL = "取消"

    // ── 开关 ──────────────────────────────────────────────────

    const val TIER_LINE = "含前方路况"

    /**
     * The switch has separate messages for a failed enable, unavailability, a full quota and a
     * failed revoke, so each outcome can be reported.
     */
    const val ENABLE_FAILED = "没开成功,请重试"

    const val UNAVAILABLE = "暂不可用"

    const val SEAT_FULL = "本期名额已满"

    const val REVOKE_FAILED = "没关成功,请重试"

    const val TAG = "年费 / 终身会员特权"

    const val SUBTITLE = "红绿灯读秒 · 限速 · 急弯陡坡提醒"
}
