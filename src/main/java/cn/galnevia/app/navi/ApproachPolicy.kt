package cn.galnevia.app.navi

import android.util.Log
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.CarRoadReqBody
import cn.galnevia.app.data.CarRoadResp
import cn.galnevia.app.data.GatePt
import cn.galnevia.app.data.TrackMath

/**
 * 复刻接驳(从当前位置先去路线上)的判定规则,以及汽车规划要不要走高速的询问。
 * 除 [askCarRoad] 外都是纯函数。
 */
object ApproachPolicy {

    /** 离路线起点不到这么远(米)就不接驳,直接从起点导。 */
    const val NEAR_START_M = 300.0

    /** 接驳距离超过这么远(米)才单独规划接驳段。 */
    const val SKELETON_MIN_M = 10_000.0

    /** 两点直线距离(米)。 */
    fun distanceM(a: AiPlanPt, b: AiPlanPt): Double = TrackMath.haversine(a.lat, a.lon, b.lat, b.lon)

    /**
     * 接驳起点:没有接驳动作或没有定位 → null(从路线起点导);
     * 去指定点 → 该点;留原地 → 当前位置,已在起点 [NEAR_START_M] 内时为 null。
     */
    fun resolve(approach: ReplicateApproach?, here: AiPlanPt?, routeStart: AiPlanPt): AiPlanPt? = when (approach) {
        null -> null
        is ReplicateApproach.Point -> approach.p
        is ReplicateApproach.Here -> here?.takeIf { distanceM(it, routeStart) >= NEAR_START_M }
    }

    /** 登录了且接驳够远才单独规划接驳段。 */
    fun approachSkeletonNeeded(approachFrom: AiPlanPt, routeStart: AiPlanPt, loggedIn: Boolean): Boolean =
        loggedIn && distanceM(approachFrom, routeStart) > SKELETON_MIN_M

    /** 接驳段按摩托走:摩托引擎可用且这趟还没退到汽车。 */
    fun approachIsMoto(gateEngineDown: Boolean, triedCarFallback: Boolean): Boolean =
        !gateEngineDown && !triedCarFallback

    /**
     * 要不要先问服务端「汽车规划走不走高速」:路线按汽车且无分段、没有用户指定的汽车模式,
     * 或无分段的接驳按汽车走时。
     */
    fun carRoadNeeded(planIsCar: Boolean, hasLegs: Boolean, approachCar: Boolean, userCarMode: Boolean, routeKind: Boolean): Boolean =
        !userCarMode && ((planIsCar && !hasLegs && !routeKind) || approachCar)

    /** 服务端答不上来(null)按不走高速。 */
    fun noHighway(b: CarRoadResp?): Boolean = b?.noHighway ?: true

    /** 汽车不走高速时,高速段改按国道规划。 */
    fun road(t: RoadType, noHighwayCar: Boolean): RoadType =
        if (noHighwayCar && t == RoadType.EXPRESS) RoadType.NATIONAL else t

    /** 接驳与路线车型不同,到路线起点才要接力换车型。 */
    fun relayNeeded(approachIsMoto: Boolean, routeIsMoto: Boolean): Boolean = approachIsMoto != routeIsMoto

    /** POST v1/nav/car-road;失败或没答上来为 null。 */
    suspend fun askCarRoad(start: AiPlanPt, end: AiPlanPt, via: List<AiPlanPt>, approachFrom: AiPlanPt?): CarRoadResp? {
        val body = CarRoadReqBody(
            GatePt(start.lat, start.lon), GatePt(end.lat, end.lon),
            via.map { GatePt(it.lat, it.lon) }, approachFrom?.let { GatePt(it.lat, it.lon) },
        )
        val r = runCatching { Api.service.carRoad(body) }
            .onFailure { Log.w("galnevia", "汽车高速询问失败: ${it.message}") }.getOrNull() ?: return null
        return r.body()?.takeIf { r.isSuccessful && it.resolved }
    }
}
