package cn.galnevia.app.ui.offroad

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.PhoneGate

/**
 * The live adapter: a thin pass-through to [cn.galnevia.app.data.GalneViaApi]. What this file adds
 * is the publish phone gate and the checks on decoded results.
 */
object OffroadHttp : OffroadApi {

    /**
     * Entry results are returned as decoded, with none of the checks that publish and checkImport
     * add.
     */
    override suspend fun computeEntries(polyline: String): OffroadEntriesResult =
        Api.service.offroadComputeEntries(OffroadComputeBody(polyline))

    override suspend fun routeEntries(routeId: String): OffroadEntriesResult =
        Api.service.offroadRouteEntries(routeId)

    override suspend fun publish(body: OffroadPublishBody, idempotencyKey: String): OffroadPublishResult {
        // Publishing runs behind PhoneGate.
        val result = PhoneGate.guarded { Api.service.offroadPublish(idempotencyKey, body) }

        // A success without a route id is treated as a decoding failure.
        if (result.routeId.isEmpty()) {
            throw OffroadException(OffroadFailure.Decoding)
        }
        return result
    }

    override suspend fun checkImport(
        polyline: String,
        title: String,
        durationS: Int?,
    ): ImportCheckResult {
        val body = ImportCheckBody(polyline, title, durationS)
        // A null from parse becomes the same Decoding failure that publish raises for a missing
        // route id, so callers handle both alike.
        return ImportCheckResult.parse(Api.service.offroadCheckImport(body))
            ?: throw OffroadException(OffroadFailure.Decoding)
    }
}
