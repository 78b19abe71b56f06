/*
 * Suspending network contract for the off-road flow: entries come from either a polyline or a
 * route id, and publishing pairs a body with an idempotency key.
 */
package cn.galnevia.app.ui.offroad

interface OffroadApi {
    suspend fun computeEntries(polyline: String): OffroadEntriesResult

    suspend fun routeEntries(routeId: String): OffroadEntriesResult

    suspend fun publish(
        body: OffroadPublishBody,
        idempotencyKey: String,
    ): OffroadPublishResult

    /** Checks a track before it is imported. */
    suspend fun checkImport(
        polyline: String,
        title: String,
        durationS: Int?,
    ): ImportCheckResult
}
