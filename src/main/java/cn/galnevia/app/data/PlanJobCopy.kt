/*
 * Chinese messages shown when a plan job ends without a usable result.
 */
package cn.galnevia.app.data

internal object PlanJobCopy {
    const val FAILED = "这次没算完,请重试"
    const val SUPERSEDED = "已在别处重新规划"
    const val NOT_FOUND = "这次没拿到结果,请重试"
    const val DEADLINE = "网络不稳定,没拿到结果,请重试"
}
