package cn.galnevia.app.data

/**
 * 乘行档案的地点解析：坐标 → [RideLedgerPlace]。
 * 地名格式化见 [RidePlaceName]。
 */
interface RidePlaceResolver {
    /**
     * Suspending, so it can only be called from a coroutine or suspend function.
     */
    suspend fun place(lat: Double, lon: Double): RideLedgerPlace?
}
