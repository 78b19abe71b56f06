package cn.galnevia.app.data

/**
 * 骑录用的 [RidePlaceResolver]: 从 [regeoOutcome] 的结果里取省/市.
 * 不在国内范围、结果不是 `Ok` 或没有 place 时返 null.
 */
object BaiduRidePlaceResolver : RidePlaceResolver {
    override suspend fun place(lat: Double, lon: Double): RideLedgerPlace? {
        // Coordinates outside the box skip the lookup entirely; non-Ok outcomes also return null.
        if (!ChinaBBox.contains(lat, lon)) return null  // 国外坐标不查
        return (regeoOutcome(lat, lon) as? RegeoOutcome.Ok)?.place?.let {
            RideLedgerPlace(province = it.province, city = it.city)
        }
    }
}
