package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 网关某一限额的用量分桶：
 *   used = 已用，limit = 上限，remaining = 剩余。
 *
 * 各字段缺失时按 0 解码。
 */
@Serializable
data class GateBucketUsage(
    val used: Int = 0,
    val limit: Int = 0,
    val remaining: Int = 0,
)
