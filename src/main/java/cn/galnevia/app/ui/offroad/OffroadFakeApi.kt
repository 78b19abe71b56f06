/*
 * Test double for OffroadApi whose calls all wait in reply and then return or throw the Result
 * given to the constructor. The entries result answers both entry lookups, publish is wrapped in
 * OffroadPublishResult, and check answers checkImport. The hang flag covers the first three calls,
 * while checkHang covers only checkImport, so a test can stall one path independently.
 */
package cn.galnevia.app.ui.offroad

import kotlinx.coroutines.delay

/** 单测用假 API：可定制返回 / 抛错 / 永不返回（驱动竞态与超时）。 */
internal class OffroadFakeApi(
    private val entries: Result<OffroadEntriesResult> = Result.success(OffroadEntriesResult("none", emptyList())),
    private val publish: Result<String> = Result.success("r_fixture"),
    private val hang: Boolean = false,
    private val check: Result<ImportCheckResult> = Result.success(OffroadFixture.offroadCheck),
    private val checkHang: Boolean = false,
) : OffroadApi {

    /**
     * hangNow defaults to hang, and only checkImport overrides it with checkHang.
     */
    private suspend fun <T> reply(r: Result<T>, hangNow: Boolean = hang): T {
        if (hangNow) delay(3_600_000) // 永不返回（测取消 / 超时）
        else delay(400) // 模拟网络延迟，给竞态窗口
        // getOrThrow rethrows a stored failure, so Result.failure(IOException()) reaches the
        // caller as a thrown exception, which OffroadFailure.of maps to Network.
        return r.getOrThrow()
    }

    override suspend fun computeEntries(polyline: String): OffroadEntriesResult {
        return reply(entries)
    }

    override suspend fun routeEntries(routeId: String): OffroadEntriesResult {
        return reply(entries)
    }

    override suspend fun publish(body: OffroadPublishBody, idempotencyKey: String): OffroadPublishResult {
        return OffroadPublishResult(reply(publish))
    }

    override suspend fun checkImport(polyline: String, title: String, durationS: Int?): ImportCheckResult {
        return reply(check, checkHang)
    }
}
