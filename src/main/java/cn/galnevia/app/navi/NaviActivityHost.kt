/*
 * Defines the calls the guidance side makes on the live navigation screen: arrival, banners and
 * notices, programmatic re-planning, stopping, day/night and guide end. The guidance side can
 * therefore reach the screen without holding an Activity. Only exitRequestedByUs and
 * onDayNightChanged have defaults (false and a no-op), so an implementer overrides them only when
 * it needs them.
 */
package cn.galnevia.app.navi

import com.baidu.navisdk.adapter.BNRoutePlanNode

/**
 * 导航页对引导侧暴露的最小接口,免得引导侧直接持有 Activity。
 * 当前活着的导航页登记在 [current]。
 */
interface NaviActivityHost {
    /** 本页的退出是否由我们主动发起。默认 false。 */
    val exitRequestedByUs: Boolean get() = false

    /** 到达目的地。 */
    fun onArrivedDestination()

    /** 收起接力横幅。 */
    fun hideRelayBanner(reason: String)

    /** 显示闸门提示。 */
    fun showGateNotice(text: String)

    /** 程序化改道:按给定途经点、偏好、车型与道路类型重新规划。 */
    fun relay(
        nodes: List<BNRoutePlanNode>,
        prefer: Int,
        vehicle: NaviVehicle,
        name: String,
        road: RoadType,
    )

    /** 显示接力横幅;[goesExpress] = 是否走高速。 */
    fun showRelayBanner(
        text: String,
        goesExpress: Boolean,
    )

    /** 显示车队提示;[warn] = 警示样式。 */
    fun showTeamNotice(
        text: String,
        warn: Boolean,
    )

    /** 显示限行提示,返回是否显示。 */
    fun showRestrictionNotice(text: String): Boolean

    /** 显示接力提示;[sticky] = 是否常驻。 */
    fun showRelayNotice(text: String, sticky: Boolean)

    /** 停掉导航并关掉导航页。 */
    fun stopNavigation(reason: String)

    /** 日/夜模式切换。默认不处理。 */
    fun onDayNightChanged(day: Boolean) { }

    /** 引导结束。 */
    fun onGuideEnd()

    /**
     * A single volatile slot. Callers in NaviCompanion read it once, or call through ?., so null
     * means no screen and the call is skipped.
     */
    companion object {
        /** 当前导航页;无导航页为 null。 */
        @Volatile var current: NaviActivityHost? = null
    }
}
