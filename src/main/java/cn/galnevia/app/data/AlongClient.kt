/*
 * Sends the raw entries as one along-route request and wraps a successful body in
 * AlongPhase.Loaded; every other outcome becomes AlongPhase.Failed.
 */
package cn.galnevia.app.data

import android.util.Log
import java.util.concurrent.CancellationException

/** 沿途好价接口。
 *
 *  [RemoteConfig.alongBenefits] 为空时不调用接口。所有失败安静返回 [AlongPhase.Failed]。 */
object AlongClient {
    /**
     * @param charge 传给 [AlongRequest.body] 的计费标记，默认 false。
     */
    suspend fun fetch(raws: List<AlongRequest.Raw>, charge: Boolean = false): AlongPhase {
        // 配置为空时直接失败，连请求都不构建。
        if (RemoteConfig.alongBenefits.isEmpty()) return AlongPhase.Failed
        // A null build result ends the call before any network request.
        val body = AlongRequest.build(raws) ?: return AlongPhase.Failed
        return try {
            val response = Api.service.navAlong(AlongRequest.body(body, charge))
            // A non-success status or a null body both fall back to Failed.
            response.body()?.takeIf { response.isSuccessful }
                ?.let { AlongPhase.Loaded(it) } ?: AlongPhase.Failed
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the general Exception catch cannot turn it into Failed.
            throw e
        } catch (e: Exception) {
            Log.w("galnevia", "沿途接口失败: ${e.message}")
            AlongPhase.Failed
        }
    }
}
