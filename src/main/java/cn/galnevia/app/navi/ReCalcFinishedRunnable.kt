/*
 * Handles a successful recalculation: it clears the in-flight point and watchdog, resets retries
 * and counts the applied switch. For an approach point it settles and clears the approach retry.
 * After a relay it adopts the relay vehicle, renumbers the pending via indexes against the new
 * route, and marks carried rider via points as handed to the SDK. It then shows a banner.
 */
package cn.galnevia.app.navi

import android.util.Log

class ReCalcFinishedRunnable : Runnable {
    override fun run() {
        // A duplicate or late callback with nothing in flight changes nothing.
        val inFlight = NaviRoadSwitcher.inFlight ?: return
        NaviRoadSwitcher.clearWatchdog()
        // The relayed flag is captured here because it is reset further down, and both the
        // renumbering and the banner still need it.
        val relayed = NaviRoadSwitcher.inFlightRelayed
        NaviRoadSwitcher.inFlight = null
        NaviRoadSwitcher.retries = 0
        NaviRoadSwitcher.appliedCount++
        val zone = NaviRoadSwitcher.approachRetry
        // The connected text is built before approachRetry is cleared below, since it needs the
        // attempt count.
        val settledApproach: String? = if (inFlight.approachFillers != null && zone != null) {
            ApproachRelay.connectedText(zone.attempts, inFlight.approachJoined)
        } else null
        if (inFlight.approachFillers != null) {
            NaviRoadSwitcher.approachRetry?.let { NaviDebug.note("接驳 → 路线接上(第 ${it.attempts} 次尝试)") }
            NaviRoadSwitcher.approachRetry?.onSucceeded()
            NaviRoadSwitcher.approachRetry = null
        }
        val recoveredVia = NaviRoadSwitcher.inFlightChainPos
        NaviRoadSwitcher.inFlightChainPos = null
        if (relayed) {
            NaviRoadSwitcher.sessionVehicle = inFlight.relayVehicle
            // Without recorded chain positions, every relay node is taken as kept in order
            val chainPos = recoveredVia ?: inFlight.relayNodes?.indices?.toList().orEmpty()
            val q = RelayViaPolicy.afterRelay(
                NaviRoadSwitcher.pending.map { RelayViaPolicy.IndexPair(it.viaIndexOrig, it.viaIndex) },
                inFlight.viaIndexOrig, chainPos)
            // q is indexed in step with pending, so q[i] belongs to pending[i]. A null live index
            // means the point has no position in the new route, and only coordinate or distance
            // triggers remain for it.
            NaviRoadSwitcher.pending.forEachIndexed { i, p -> p.viaIndex = q[i].live }
            val kept = NaviRoadSwitcher.pending.count { it.viaIndex != null }
            Log.i("galnevia", "接力后途经点下标重编(基准 orig[${inFlight.viaIndexOrig ?: "-"}],剩余 ${NaviRoadSwitcher.pending.size} 个,序号还在 $kept 个)")
            if (kept < NaviRoadSwitcher.pending.size) {
                NaviDebug.note("⚠️ 接力后 ${NaviRoadSwitcher.pending.size - kept} 个切换点序号算不出(降采样 / 被 18 上限裁掉)→ 只靠坐标/里程触发")
            } else if (NaviRoadSwitcher.pending.isNotEmpty()) {
                NaviDebug.note("接力后剩余 $kept 个切换点序号已按新路线重编")
            }
        }
        if (relayed && NaviRoadSwitcher.inFlightCarried.isNotEmpty()) {
            val marked = NaviRoadSwitcher.riderBook.markInSdk(NaviRoadSwitcher.inFlightCarried)
            if (marked > 0) NaviDebug.note("接力成功:$marked 个先记账的骑手途经点已随接力交给百度")
        }
        // These are reset whether or not a relay happened, so the next switch starts clean.
        NaviRoadSwitcher.inFlightCarried = emptyList()
        NaviRoadSwitcher.inFlightRelayed = false
        val moto = NaviRoadSwitcher.sessionVehicle == NaviVehicle.MOTO
        // Banner text falls back from the approach text, to the point's own bannerText, to a
        // generated relay phrase.
        NaviActivityHost.current?.showRelayBanner(
            settledApproach ?: inFlight.bannerText
                ?: NaviVoice.relayText(inFlight.name, inFlight.nextTo, inFlight.road, relayed, moto),
            NaviVoice.relayGoesExpress(inFlight.road, relayed, moto))
        Log.i("galnevia", "✅ 已切换 @${NaviRoadSwitcher.logName(inFlight.name)}(剩余 ${NaviRoadSwitcher.pending.size} 个)")
        val bannerVehicle = if (NaviRoadSwitcher.sessionVehicle == NaviVehicle.CAR) "汽车" else "摩托"
        val mode = if (relayed) "已接力(车型 $bannerVehicle)" else "只换基调"
        NaviDebug.note("✅ 重算成功 @${inFlight.name.ifBlank { "无名" }}($mode,剩余 ${NaviRoadSwitcher.pending.size} 个)")
    }
}
