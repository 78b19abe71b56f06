/*
 * Reverse-geocodes a latitude and longitude with the Baidu map SDK's GeoCoder and returns either a
 * place or a failure tagged with a kind string. regeoOutcome makes one attempt and repeats it once
 * after 1.2 s only when the kind is auth-pending. regeoPlace, regeoNames and districtName reduce
 * that outcome to smaller results. Each attempt runs on the main dispatcher with its own GeoCoder
 * and suspends until the listener, a send failure or the timeout ends it.
 */
package cn.galnevia.app.data

import android.util.Log
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/** 单次逆地理查询的默认超时（毫秒）。 */
const val REGEO_TIMEOUT_MS = 13_000L

/**
 * Stands for the PERMISSION_UNFINISHED error code and is the only failure kind that regeoOutcome
 * retries.
 */
private const val KIND_AUTH_PENDING = "auth-pending"

/** true 时逆地理请求带 newVersion(1)。 */
var REGEO_NEW_VERSION = false

/** 逆地理取地点；取不到返回 null。 */
suspend fun regeoPlace(
    lat: Double,
    lon: Double,
    timeoutMs: Long = REGEO_TIMEOUT_MS,
): RegeoPlace? =
    (regeoOutcome(lat, lon, timeoutMs) as? RegeoOutcome.Ok)?.place

/** 返回带失败分类的结果；首次失败为 auth-pending 时短延迟重试一次。 */
suspend fun regeoOutcome(
    lat: Double,
    lon: Double,
    timeoutMs: Long = REGEO_TIMEOUT_MS,
): RegeoOutcome {
    val first = regeoAttempt(lat, lon, timeoutMs)
    // There is at most one retry, and the second outcome is returned as it is, so the worst-case
    // wait is about two timeouts plus 1.2 s.
    if (first is RegeoOutcome.Fail && first.kind == KIND_AUTH_PENDING) {
        delay(1_200)
        return regeoAttempt(lat, lon, timeoutMs)
    }
    return first
}

/** 单次逆地理搜索（主线程）；超过 [timeoutMs] 返回 Fail("timeout")。 */
@Suppress("OPT_IN_USAGE")
private suspend fun regeoAttempt(lat: Double, lon: Double, timeoutMs: Long): RegeoOutcome =
    withContext(Dispatchers.Main) {
        // A null result means the timeout fired first, and the timeout cancels the inner
        // suspension.
        withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<RegeoOutcome> { cont ->
                val coder = runCatching { GeoCoder.newInstance() }.getOrNull()
                if (coder == null) {
                    cont.resume(RegeoOutcome.Fail("no-coder"))
                    return@suspendCancellableCoroutine
                }
                // The listener is registered before the request is sent, so a reply always finds a
                // handler.
                coder.setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {
                    override fun onGetGeoCodeResult(r: GeoCodeResult?) {}
                    override fun onGetReverseGeoCodeResult(r: ReverseGeoCodeResult?) {
                        val error = r?.error
                        if (r != null && error == SearchResult.ERRORNO.NO_ERROR) {
                            val ad = r.addressDetail
                            if (ad == null) {
                                finish(coder, cont, RegeoOutcome.Fail("no-address"))
                                return
                            }
                            val regions = r.poiRegionsInfoList.orEmpty()
                            // Takes the first POI region whose direction description is "内" and
                            // whose tag passes PlaceFormatter.acceptsRegion; a blank name becomes
                            // null.
                            val protectedTag = regions.firstOrNull { it.directionDesc == "内" && PlaceFormatter.acceptsRegion(it.regionTag) }?.regionName.orEmpty().takeIf { it.isNotBlank() }
                            val place = RegeoPlace(
                                province = ad.province.orEmpty(),
                                city = ad.city.orEmpty(),
                                district = ad.district.orEmpty(),
                                town = ad.town.orEmpty(),
                                street = ad.street.orEmpty(),
                                insideRegion = protectedTag,
                            )
                            // A place whose isEmpty is true is reported as the failure "empty"
                            // rather than as Ok.
                            finish(coder, cont, if (place.isEmpty) RegeoOutcome.Fail("empty") else RegeoOutcome.Ok(place))
                            return
                        }
                        Log.w("galnevia", "逆地理失败 error=$error")
                        // A null result or any other error code becomes "error-" plus the code,
                        // for example "error-null" when r is null.
                        finish(coder, cont, RegeoOutcome.Fail(
                            if (error == SearchResult.ERRORNO.PERMISSION_UNFINISHED)
                                KIND_AUTH_PENDING else "error-$error"))
                    }
                })
                // On timeout or caller cancellation, this destroys the coder, since finish will
                // then never run.
                cont.invokeOnCancellation { runCatching { coder.destroy() } }
                // The call's boolean result says whether the request was dispatched, and a thrown
                // exception counts as false.
                val ok = runCatching {
                    val option = ReverseGeoCodeOption().location(LatLng(lat, lon)).radius(300).pageSize(5)
                    if (REGEO_NEW_VERSION) option.newVersion(1)
                    coder.reverseGeoCode(option)
                }.getOrDefault(false)
                // No callback is expected after a failed send, so finishing here avoids waiting
                // out the full timeout.
                if (!ok) finish(coder, cont, RegeoOutcome.Fail("not-sent"))
            }
        } ?: RegeoOutcome.Fail("timeout")
    }

/** 销毁 coder；仍在等待时恢复结果。 */
private fun finish(coder: GeoCoder, cont: CancellableContinuation<RegeoOutcome>, r: RegeoOutcome) {
    runCatching { coder.destroy() }
    // The isActive check makes a late callback, or a second finish call, a no-op instead of a
    // double resume.
    if (cont.isActive) cont.resume(r)
}

/** 空白为 "N"，否则 "Y"。 */
private fun yn(s: String): String = if (s.isBlank()) "N" else "Y"

/** 取行政区名；取不到返回 null。 */
suspend fun regeoNames(
    lat: Double,
    lon: Double,
    timeoutMs: Long = REGEO_TIMEOUT_MS,
): RegeoNames? = regeoPlace(lat, lon, timeoutMs)?.names()

/** 取第一个非空的区县/城市/省名；取不到返回 null。 */
suspend fun districtName(
    lat: Double,
    lon: Double,
    timeoutMs: Long = REGEO_TIMEOUT_MS,
): String? {
    val n = regeoNames(lat, lon, timeoutMs) ?: return null
    // For example, a blank district and city "X" gives "X", and if all three names are blank the
    // result is null.
    return listOf(n.district, n.city, n.province).firstOrNull { it.isNotBlank() }
}
