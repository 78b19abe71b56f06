package cn.galnevia.app.data

/**
 * 分发渠道：
 * - site：官网/直装 APK → 启用 APK 自更新。
 * - xiaomi：小米应用商店渠道 → 关闭自更新，由商店分发。
 */
object DistChannel {
    const val SITE = "site"
    /**
     * Only this exact value turns off self-update; any other string enables it.
     */
    const val XIAOMI = "xiaomi"

    private const val APP_ID = "cn.galnevia.app"

    /** 当前构建固定为 site 渠道。 */
    val isXiaomi: Boolean get() = false

    /**
     * Always true, because it checks the fixed site channel and ignores isXiaomi.
     */
    val selfUpdate: Boolean get() = selfUpdateFor(SITE)

    /** 除 xiaomi 外的渠道均启用自更新。 */
    fun selfUpdateFor(channel: String): Boolean = channel != XIAOMI

    fun xiaomiMarketUri(appId: String = APP_ID): String = "market://details?id=$appId"

    fun xiaomiWebUrl(appId: String = APP_ID): String = "https://app.mi.com/details?id=$appId"
}
