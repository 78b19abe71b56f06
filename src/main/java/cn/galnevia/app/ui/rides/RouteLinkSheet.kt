/*
 * Shows a dialog that links a ride, or a ride being composed, to a single route: no route, a
 * locally saved plan from RouteLibrary, or a favourite fetched from the server. The checked row is
 * kept as one string key. It is empty for no route, LOCAL_PREFIX plus the plan id for a local
 * plan, or the bare favourite id. That key and the dialog's other state holders are handed to
 * RouteLinkSaveButton for the confirm action. Both lists are ordered by great-circle distance from
 * the meet point to each route's first point, computed by the gapKm overloads through haversineKm.
 * RouteLinkHarness seeds sample data to run the sheet on its own, and runRouteLink maps
 * confirmRouteLink's nullable results onto onPicked.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.RouteLibrary
import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.data.SavedRoute
import cn.galnevia.app.data.TravelMode
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * Marks selection keys that point at local plans, so a local plan and a server favourite never
 * share a key even if their raw ids match.
 */
private const val LOCAL_PREFIX = "local:"

// Start-to-meet distance above which a row shows a warning, in km.
private const val WARN_GAP_KM = 30.0

/**
 * All state is held with remember, so it survives recomposition but starts over each time the
 * dialog enters composition.
 */
@Composable
fun RouteLinkSheet(
    target: RouteLinkTarget,
    onDismiss: () -> Unit,
    onPicked: (String, String) -> Unit,
    // Fixed favourites list; when given, no fetch is made.
    cannedFavorites: List<RouteSummary>? = null,
) {
    // Holds either the canned list or the fetched favourites, and stays empty after a failed
    // fetch.
    val favs = remember { mutableStateOf<List<RouteSummary>>(emptyList()) }
    // Starts true so the first frame shows the reading text, not the empty-state text, before the
    // effect has run.
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val pendingAiId = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Default selection is the current link.
    val currentId = when (target) {
        is RouteLinkTarget.Ride -> target.currentRouteId
        is RouteLinkTarget.Compose -> target.currentRouteId
    }
    // Only seeded from currentId on first composition. A null id checks the no-route row. An id
    // equal to a favourite's id checks that favourite's row.
    val selKey = remember { mutableStateOf(currentId ?: "") }
    val busyNote = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Meet point; null means no distance warnings.
    val meetLat: Double? = when (target) {
        is RouteLinkTarget.Ride -> target.meetLat
        is RouteLinkTarget.Compose -> target.meetLat
    }
    val meetLon: Double? = when (target) {
        is RouteLinkTarget.Ride -> target.meetLon
        is RouteLinkTarget.Compose -> target.meetLon
    }

    // Keyed on Unit, so it runs once per entry into composition. A later change to cannedFavorites
    // is not picked up.
    LaunchedEffect(Unit) {
        if (cannedFavorites != null) {
            favs.value = cannedFavorites
            loading.value = false
            return@LaunchedEffect
        }
        // A failed fetch leaves an empty list and shows an error. The empty-state text shows only if
        // there are no local plans either and the fetch did not fail.
        favs.value = runCatching { Api.service.myFavorites().items }
            .onFailure { error.value = "收藏的路线读取失败,请检查网络后重试。" }
            .getOrDefault(emptyList())
        // Cleared after success and after failure alike, so the body moves on to the list, the
        // empty text or the error line.
        loading.value = false
    }

    // Nearest starts first.
    val aiPlans = RouteLibrary.routes.sortedBy { gapKm(meetLat, meetLon, it) ?: Double.MAX_VALUE }
    // Routes with no computable start get Double.MAX_VALUE and sort last, keeping their relative
    // order because sortedBy is stable. With no meet point every gap is null, so both lists keep
    // their source order.
    val favsSorted = favs.value.sortedBy { gapKm(meetLat, meetLon, it) ?: Double.MAX_VALUE }

    // RouteLinkSaveButton gets the same state holders the body renders, so the selection, the
    // saving flag and the error it works with are the ones shown here.
    AlertDialog(
        // Block outside-tap/back while saving.
        onDismissRequest = { if (!saving.value) onDismiss() },
        confirmButton = {
            RouteLinkSaveButton(scope, ctx, target, onPicked, onDismiss, saving, loading, error, busyNote, selKey, favs)()
        },
        dismissButton = {
            TextButton(
                enabled = !saving.value,
                onClick = onDismiss,
                content = { Text("取消") },
            )
        },
        title = { Text("关联路线") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A failed fetch does not hide local plans: the list still shows them, and the
                // error line below appears under it.
                if (loading.value) {
                    Text("正在读取…", fontSize = 13.sp, color = AppColors.sub)
                } else if (aiPlans.isEmpty() && favsSorted.isEmpty() && error.value == null) {
                    Text(
                        "还没有可关联的路线。两条来路:在「造路」里规划一条并保存," +
                            "或者去「发现」里收藏一条。关联之后,队友在集结页能看到彼此在这条路线的第几公里。",
                        fontSize = 13.sp,
                        color = AppColors.sub,
                    )
                } else {
                    // Bounded height so a long list scrolls inside the dialog.
                    LazyColumn(modifier = Modifier.heightIn(max = 520.dp)) {
                        // "不关联" first, then AI, then favorites.
                        item {
                            // Checked whenever the key is empty. This covers a target whose
                            // current route id was null.
                            Row_(
                                title = "不关联路线",
                                sub = "只记录这次骑行，不影响当前路线关系",
                                selected = selKey.value.isEmpty(),
                                onClick = { selKey.value = "" },
                            )
                        }
                        if (aiPlans.isNotEmpty()) {
                            item {
                                GroupHeader(
                                    "◎ 我的规划路线",
                                    "像自己的旅行 App 书签一样保存,用来关联到当前这次骑行。",
                                )
                            }
                            // Compose requires item keys to be unique across the whole LazyColumn.
                            // Plan ids and favourite ids are used raw here, unlike in the
                            // selection key.
                            items(aiPlans, key = { it.id }) { plan ->
                                Row_(
                                    title = plan.title,
                                    sub = "${plan.points.size} 个途经点",
                                    selected = selKey.value == LOCAL_PREFIX + plan.id,
                                    gapKm = gapKm(meetLat, meetLon, plan),
                                    onClick = { selKey.value = LOCAL_PREFIX + plan.id },
                                )
                            }
                        }
                        if (favsSorted.isNotEmpty()) {
                            item {
                                GroupHeader(
                                    "♥ 我收藏的路线",
                                    "这条只对你可见。不会详细列出它包含的所有路点。",
                                )
                            }
                            // Favourites are matched by bare id, because only local plans carry
                            // LOCAL_PREFIX.
                            items(favsSorted, key = { it.id }) { fav ->
                                Row_(
                                    title = fav.title,
                                    sub = fav.regionName,
                                    selected = selKey.value == fav.id,
                                    gapKm = gapKm(meetLat, meetLon, fav),
                                    onClick = { selKey.value = fav.id },
                                )
                            }
                        }
                    }
                }
                // Shown for any local-plan selection, including one made before the list finished
                // loading.
                if (selKey.value.startsWith(LOCAL_PREFIX)) {
                    Text(
                        "保存时会上传一条你自己的私密路线,只有你能用它约伴,不会出现在「发现」里。",
                        fontSize = 12.sp,
                        color = AppColors.sub,
                    )
                }
                // Re-link warning, live rides only.
                if (target is RouteLinkTarget.Ride) {
                    Text(
                        "换路线时队里的人会收到通知 —— 他们手上的进度参照变了。",
                        fontSize = 12.sp,
                        color = AppColors.sub,
                    )
                }
                // Rendered below everything else, so it appears alongside the list, not in place
                // of it.
                error.value?.let {
                    Text(it, fontSize = 13.sp, color = AppColors.danger)
                }
            }
        },
    )
}

@Composable
private fun GroupHeader(title: String, sub: String) {
    Column(modifier = Modifier.padding(top = 12.dp, bottom = 2.dp)) {
        Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = AppColors.ink)
        Text(sub, fontSize = 11.sp, color = AppColors.sub)
    }
}

/** A selectable row. A non-null [blocked] disables it and is shown as the reason; otherwise a start
 * farther than [WARN_GAP_KM] from the meet point shows a warning. */
@Composable
internal fun Row_(
    title: String,
    sub: String,
    selected: Boolean,
    gapKm: Double? = null,
    blocked: String? = null,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the tap area includes the vertical padding. A non-null
    // blocked turns off clicks without changing the check mark.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = blocked == null) { onClick() }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = if (blocked == null) AppColors.ink else AppColors.sub,
                maxLines = 2,
            )
            Text(sub, fontSize = 12.sp, color = AppColors.sub)
            // blocked takes precedence, so a blocked row never shows the distance warning even
            // when it is far away.
            if (blocked != null) {
                Text(
                    blocked,
                    fontSize = 11.sp,
                    color = AppColors.warn,
                )
            } else if (gapKm != null && gapKm > WARN_GAP_KM) {
                // toInt truncates, so a gap of 294.7 km reads as 294.
                Text(
                    "起点离集合点约 ${gapKm.toInt()} 公里 —— 如果不是同一趟,进度轴会算错",
                    fontSize = 11.sp,
                    color = AppColors.warn,
                )
            }
        }
        if (selected) Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            tint = AppColors.brand,
            modifier = Modifier.size(20.dp),
        )
    }
}

/** Distance from the meet point to the plan's first point, in km. */
internal fun gapKm(meetLat: Double?, meetLon: Double?, p: SavedRoute): Double? {
    // A plan with no points has no start, so it gets null, sorts last and shows no warning.
    val pt = p.points.firstOrNull() ?: return null
    return haversineKm(meetLat, meetLon, pt.lat, pt.lon)
}

/** Start = the thumb polyline's first "lng,lat" pair. null if missing or malformed. */
internal fun gapKm(meetLat: Double?, meetLon: Double?, r: RouteSummary): Double? {
    val poly = r.thumbPolyline ?: return null
    // The first point is everything before the first ';'.
    val firstRaw = poly.substringBefore(';')
    // For "117.28,31.86;117.20,31.72" the first pair is "117.28,31.86", giving lon 117.28 and lat
    // 31.86. A pair with one or three parts, or an empty polyline, yields null.
    val first = firstRaw.split(',')
    if (first.size != 2) return null
    val lon = first[0].toDoubleOrNull() ?: return null
    val lat = first[1].toDoubleOrNull() ?: return null
    return haversineKm(meetLat, meetLon, lat, lon)
}

private fun haversineKm(aLat: Double?, aLon: Double?, bLat: Double, bLon: Double): Double? {
    // Without a meet point no distance exists, so every caller gets null.
    if (aLat == null || aLon == null) return null
    val dLat = Math.toRadians(bLat - aLat)
    val dLon = Math.toRadians(bLon - aLon)
    val x =
        Math.sin(dLat / 2) * Math.sin(dLat / 2) +
        Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat)) *
        Math.sin(dLon / 2) * Math.sin(dLon / 2)
    // Floating-point rounding can push x slightly outside [0, 1], which would make sqrt(1 - x) or
    // sqrt(x) NaN.
    val x2 = x.coerceIn(0.0, 1.0)
    // 6371 km is the mean Earth radius, and the atan2 form gives the central angle in radians.
    return 6371.0 * 2 * Math.atan2(Math.sqrt(x2), Math.sqrt(1 - x2))
}

/** Standalone host for the sheet: seeds two local plans once, then opens it in compose mode with one
 * canned favourite. */
@Composable
fun RouteLinkHarness(
    onDismiss: () -> Unit = {},
) {
    LaunchedEffect(Unit) {
        // The title-prefix check stops the seeding from running again each time the harness
        // re-enters composition.
        if (RouteLibrary.routes.none { it.title.startsWith("临安") }) {
            RouteLibrary.save(
                SavedRoute(
                    title = "临安 → 宣城·跑山",
                    points = listOf(
                        AiPlanPt(30.23, 119.72, "杭州市临安区人民政府"),
                        AiPlanPt(30.6, 119.2, "昌化"),
                        AiPlanPt(30.95, 118.76, "宣城职业技术学院"),
                    ),
                    segmentTypes = listOf("national", "national"),
                ),
            )
            // A plan with no points exercises the null-gap path: it sorts after the first plan and
            // shows no warning.
            RouteLibrary.save(
                SavedRoute(
                    title = "旧版保存的方案",
                    points = emptyList(),
                ),
            )
        }
    }
    // The meet point equals the first plan's start, so its gap is 0 and it sorts first. The canned
    // favourite starts roughly 290 km away, which is over WARN_GAP_KM, so its row shows the
    // warning.
    RouteLinkSheet(
        target = RouteLinkTarget.Compose(currentRouteId = null, meetLat = 30.23, meetLon = 119.72),
        onDismiss = onDismiss,
        onPicked = { _, _ -> },
        cannedFavorites = listOf(
            RouteSummary(
                id = "sys_hefei",
                title = "休闲·合肥市蜀山区 → 肥西县上派镇",
                regionName = "安徽",
                travelMode = TravelMode.moto,
                distanceM = 42000,
                durationS = 5400,
                difficulty = Difficulty.easy,
                thumbPolyline = "117.28,31.86;117.20,31.72",
            ),
        ),
    )
}

/** [RouteLinkSaveButton] 的保存:交给 [confirmRouteLink],「不关联」以空串回给 [onPicked]。 */
internal suspend fun CoroutineScope.runRouteLink(
    target: RouteLinkTarget,
    onPicked: (String, String) -> Unit,
    onDismiss: () -> Unit,
    picked: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    context: Context,
    busyNote: MutableState<String?>,
    favorites: MutableState<List<RouteSummary>>,
) = confirmRouteLink(target, { id, name -> onPicked(id ?: "", name ?: "") }, onDismiss, picked, err, busy, context, busyNote, favorites)
