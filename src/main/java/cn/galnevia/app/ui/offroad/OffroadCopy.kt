/*
 * Holds the Chinese copy for the off-road entry and publish screens as compile-time constants:
 * safety notes, progress and failure messages for entry lookup, the ownership declaration and
 * post-submission notices.
 */
package cn.galnevia.app.ui.offroad

/**
 * 越野入口相关的中文文案。
 */
object OffroadCopy {
    /** 头安全句 */
    const val SAFETY_NOTE = "路况复杂,请量力而行;勿进入自然保护区等禁止通行区域。"

    /** 入口计算中。 */
    const val ENTRIES_FINDING = "正在找可导航的入口…"

    /** 每入口提示 */
    const val ENTRIES_TIP = "导航只送到入口,之后的非铺装路段不导航。"

    /** 无入口话术 */
    const val ENTRIES_NONE = "这条轨迹附近没有可导航的道路"

    /** 无入口副话术 */
    const val ENTRIES_NONE_DETAIL = "无法带你到入口"

    /** 入口尚未算完时的提示。 */
    const val ENTRIES_PENDING = "入口还在计算,稍后再看"

    /** 入口暂时算不出来时的说法。 */
    const val ENTRIES_UNAVAILABLE = "入口暂时没算出来"

    /** 未登录提示。 */
    const val LOGIN_FOR_ENTRIES = "登录后查找入口"

    /** 没拿到位置时的提示。 */
    const val NO_LOCATION = "没拿到你的位置,先按轨迹顺序排"

    /** 网络失败提示。 */
    const val NETWORK_FAILED = "网络连接失败,请重试"

    /** 本人轨迹声明。 */
    const val DECLARE_OWN = "这是我本人骑过的轨迹"

    /** 提交发布后的标题与说明（越野/铺装文案不同）。 */
    const val PUBLISHED_TITLE = "已提交审核"
    const val PUBLISHED_DETAIL = "审核通过后公开,别人只能看到示意轮廓和入口。"
    /**
     * Paved routes show the full route and one-tap replication, so their notice differs from the
     * off-road one above.
     */
    const val PUBLISHED_DETAIL_PAVED = "审核通过后公开,别人能看到完整路线、一键复刻。"
    const val PUBLISH_NOTE = "请勿发布穿越自然保护区、禁止通行区域的路线;侵权或虚假内容会被删除。"
}
