/*
 * Decides whether remote config should be fetched again once the network comes back.
 */
package cn.galnevia.app.data

/**
 * A restored network with a snapshot already held yields false.
 */
object RemoteConfigRetry {
    /** 恢复在线时是否需要重拉远程配置：仅当网络从不可用变为可用且当前仍无配置快照。 */
    fun shouldRefresh(hasConfig: Boolean, networkRestored: Boolean): Boolean =
        networkRestored && !hasConfig
}
