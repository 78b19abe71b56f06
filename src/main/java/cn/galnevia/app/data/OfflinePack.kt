/*
 * Snapshot of one city's offline map pack, comparing local and server byte counts.
 */
package cn.galnevia.app.data

data class OfflinePack(
    val cityID: Int,
    val cityName: String,
    val ratio: Int,
    val status: OfflineStatus,
    val bytes: Long,
    val serverBytes: Long,
    val hasUpdate: Boolean,         // 有服务器端新版本
)
