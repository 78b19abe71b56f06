/*
 * Holds a serializable route plan of legs, via points and road switches, and derives per-leg
 * engines, per-leg rules and total express distance from it. The engine list walks the switches in
 * step with the legs, and motoRules relies on that list having one entry per leg.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 导航 SegmentPlan：按段（[legs]）给出的整体路线方案，附带途经点、路段切换、门控与文案等信息。
 * `vehicle` 为全局车型（默认 moto），[navEngines] 据此与 [switches] 推出每段引擎。
 */
@Serializable
data class NavSegmentPlan(
    val legs: List<NavLeg> = emptyList(),
    val via: List<NavVia> = emptyList(),
    val totalDistM: Int = 0,
    val totalDurS: Int = 0,
    val vehicle: String = "moto",
    val routeRoad: String? = null,
    val switches: List<NavRoadSwitch>? = null,
    val degraded: Boolean? = null,
    val reason: String? = null,
    val gateway: String? = null,
    val forceRoad: Map<String, String>? = null,
    val gate: MotoGate? = null,
    val texts: NavSegTexts? = null,
    val id: Int? = null,
    val label: String? = null,
    // 走廊几何点，缺省为空列表
    val corridor: List<NavCorridorPt> = emptyList(),
    // 候选方案（递归 NavSegmentPlan），用宽松序列化器解析
    @Serializable(with = LenientPlanListSerializer::class)
    val candidates: List<NavSegmentPlan>? = null,
    // 目的地限制，宽松解析，缺省 null
    @Serializable(with = DestRestrictionLenientSerializer::class)
    val destRestriction: DestRestriction? = null,
    // 单段提示，宽松解析，缺省 null
    @Serializable(with = SingleNoticeLenientSerializer::class)
    val singleNotice: SingleNotice? = null,
) {
    /** 每段 engine（与 [legs] 同序）：gate 为强制车型时全部为 car；否则段自带的 navEngine（moto/car）优先，
     *  其余按全局 vehicle 与 [switches] 推算——切换点所在段之前的 switch 生效，express 切为 car，其余回到全局车型。 */
    val navEngines: List<String>
        get() {
            // An enforced car gate overrides both switches and per-leg engines.
            if (gate?.let { it.isCar && it.enforced } == true) return legs.map { "car" }
            // Any vehicle other than "car" falls back to moto, so the track is only ever car or
            // moto.
            val track = if (vehicle == "car") "car" else "moto"
            val switches = switches ?: emptyList()
            var engine = track
            // Cursor into switches that only moves forward, so each switch is consumed once; this
            // assumes switches are ordered by the leg of their via point.
            var pend = 0
            return legs.indices.map { li ->
                while (pend < switches.size) {
                    val sw = switches[pend]
                    val at = via.getOrNull(sw.viaIndex)?.leg
                    // A switch whose via is on leg 2 is held back for legs 0 to 2 and first
                    // applies to leg 3.
                    if (at != null && at >= li) break
                    // 途经点无对应段的 switch 直接跳过
                    if (at != null) engine = if (sw.road == "express") "car" else track
                    pend++
                }
                // A leg's own engine applies to that leg alone; the running engine for later legs
                // is unchanged.
                legs[li].navEngine?.takeIf { it == "moto" || it == "car" } ?: engine
            }
        }

    /** 每段摩弯规则（与 [legs] 同序，与 [navEngines] 平行）。 */
    val motoRules: List<MotoRule>
        get() = navEngines.let { engs -> legs.mapIndexed { i, l -> MotoRule.of(l.motoRule, engs[i]) } }

    /** 所有 express 段的总里程（米）。 */
    val expressDistM: Int get() = legs.filter { it.isExpress }.sumOf { it.distM }
}
