package cn.galnevia.app.ui.rides

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.NavPlanner
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.RouteFromPlanBody
import cn.galnevia.app.data.RouteLibrary
import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.data.SetRideRouteBody
import cn.galnevia.app.ui.common.apiErrMsg
import kotlinx.coroutines.CoroutineScope

/**
 * The confirm handler of [RouteLinkSheet].
 *
 * Resolves the route id to persist (null = "不关联") and the title of the picked route, and hands both
 * to [onPicked].
 *
 *  - "" → (null, null): "不关联".
 *  - "local:<uuid>" → find that local route and grab its title. If it's already bound
 *    (its serverRouteId != null) → use that id directly, no call. If not → take its first point / a
 *    live fix, push it up via routeFromPlan, and write serverRouteId back via
 *    [RouteLibrary.setServerRouteId].
 *  - otherwise (an already server-known id) → use it directly and grab its title from [favorites].
 *
 * For a [RouteLinkTarget.Ride] the ride's routeId is saved first; [onPicked] and [onDismiss] only run
 * after that succeeds. Any failure is shown through [err].
 */
internal suspend fun CoroutineScope.confirmRouteLink(
    target: RouteLinkTarget,
    onPicked: (routeId: String?, routeName: String?) -> Unit,
    onDismiss: () -> Unit,
    picked: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    context: Context,
    busyNote: MutableState<String?>,
    favorites: MutableState<List<RouteSummary>>,
) {
    try {
        val routeId: String?
        val name: String?
        when {
            picked.value.isEmpty() -> {
                routeId = null; name = null                // 不关联
            }
            picked.value.startsWith("local:") -> {
                val localId = picked.value.removePrefix("local:")
                val route = RouteLibrary.routes.firstOrNull { it.id == localId }
                if (route == null) { err.value = "这条方案已经不在了"; busy.value = false; return }
                name = route.title
                val existing = route.serverRouteId
                if (existing != null) {
                    routeId = existing                     // 已绑定 → 直接用,不要再创建
                } else {
                    if (!route.convertible) { err.value = "这条方案没记起点,重新造一次就能用了"; busy.value = false; return }
                    val start = if (route.hasStart) route.points.first()
                        else (LastFix.fresh() ?: run { busyNote.value = "正在定位…"; LastFix.locateOnce(context) })
                    if (start == null) { err.value = "这条方案的起点是「我的位置」,现在还没拿到定位。到地图页等定位出来再试。"; busy.value = false; return }
                    // With points [A, B, C] and hasStart, the route is A → C via B; without
                    // hasStart it is the fix → C via A and B. If this list is empty, last() throws
                    // and the catch below reports it.
                    val mustVia = if (route.hasStart) route.points.drop(1) else route.points
                    busyNote.value = "正在算路…"
                    val res = PhoneGate.guarded { Api.service.routeFromPlan(body = RouteFromPlanBody(
                        title = route.title, start = start, end = mustVia.last(), via = mustVia.dropLast(1),
                        forceRoad = route.forceRoad?.takeIf { it.isNotEmpty() },
                        plateNumber = NavPlanner.currentPlate())) }
                    // Written back before the ride save, so if that save fails, a retry takes the
                    // existing-id path and does not create the route again.
                    RouteLibrary.setServerRouteId(route.id, res.routeId)
                    routeId = res.routeId
                }
            }
            else -> {
                routeId = picked.value
                name = if (picked.value.isNotEmpty()) favorites.value.firstOrNull { it.id == picked.value }?.title else null
            }
        }
        // onPicked and onDismiss run only if this save returns normally; otherwise the catch fills
        // err and the sheet stays open.
        if (target is RouteLinkTarget.Ride) {
            busyNote.value = "保存中…"
            PhoneGate.guarded { Api.service.setRideRoute(target.rideId, SetRideRouteBody(routeId)) }
        }
        onPicked(routeId, name)                             // 交给调用方处理
        onDismiss()
    } catch (e: Exception) {
        err.value = apiErrMsg(e, "保存失败,请稍后重试")
    } finally {
        // Runs on the early returns too, so busy and the note always clear.
        busy.value = false; busyNote.value = null
    }
}
