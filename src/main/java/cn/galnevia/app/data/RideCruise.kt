package cn.galnevia.app.data

/**
 * 骑行快照 —— 红绿灯 / 限速 / 提示 三段收成一个值, 各字段为 null 即隐藏.
 *
 * [isEmpty] 判"全无"免得上层自己逐字段判.
 */
data class RideCruise(
    val light: CruiseLightView? = null,
    val limit: CruiseLimitView? = null,
    val notice: CruiseNoticeView? = null,
) {
    /**
     * This is recomputed on every read. It is true only when all three sections are hidden.
     */
    val isEmpty: Boolean get() = light == null && limit == null && notice == null
}
