package cn.galnevia.app.data

/**
 * 规则:[freeRideAtStart] 非空且 `liveFreeRide == freeRideAtStart` 时返回 `freeRideAtStart to false`;
 * 否则返回 `own to true`。
 *
 * @param own             自研方案
 * @param freeRideAtStart 发起算路时选中的方案(""/null 表示未选)
 * @param liveFreeRide    当前选中的方案
 */
object NavTripResolver {
    fun resolve(
        own: String,
        freeRideAtStart: String?,
        liveFreeRide: String,
    ): Pair<String, Boolean> =
        if (!freeRideAtStart.isNullOrEmpty() && liveFreeRide == freeRideAtStart) {
            freeRideAtStart to false
        } else {
            // A null or empty freeRideAtStart lands here even when liveFreeRide is also empty,
            // returning own paired with true.
            own to true
        }
}
