/*
 * Holds sync settings, cursors and per-item marks as an immutable, serializable value. Each with*
 * method returns a changed shallow copy (or this same instance), leaving the receiver untouched,
 * so callers must keep the returned state.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 同步状态 */
@Serializable
data class SyncState(
    val account: String? = null,
    val enabled: Boolean = false,
    val profileOn: Boolean? = null,     // null=未知
    val everSynced: Boolean = false,
    val noticePending: Boolean = false,
    val trackCursor: String = "",
    val routeCursor: String = "",
    val tracks: Map<String, SyncMark> = emptyMap(),
    val routes: Map<String, SyncMark> = emptyMap(),
    val pendingTrackDeletes: Set<String> = emptySet(),
    val pendingRouteDeletes: Set<String> = emptySet(),
    val garageDeleted: Map<String, Long> = emptyMap(),
    val currentAt: Long = 0,
    val photos: Map<String, SyncMark> = emptyMap(),
    val lastSyncMs: Long = 0
) {
    /**
     * A null profileOn (unknown) counts as inactive, just like false; only an explicit true is
     * active.
     */
    val profileActive get() = profileOn == true
    /**
     * True when ride sync is enabled or the profile is explicitly on, e.g. enabled=false with
     * profileOn=null gives false.
     */
    val anyActive get() = enabled || profileActive

    /** 刷新 profile 开关；服务端值缺失时使用回退值，两者都缺失则保持不变 */
    fun withServerProfile(profile: Boolean?, fallback: Boolean?): SyncState {
        // The server value wins over the fallback: profile=null with fallback=false gives false;
        // profile=true with fallback=false gives true.
        val v = profile ?: fallback
        // When both inputs are null, profileOn keeps its current value, which may itself still be
        // null.
        return if (v != null) copy(profileOn = v) else this
    }

    /** 关闭指定类的同步：ride 为骑行，否则为个人信息 */
    fun withClassDisabled(ride: Boolean): SyncState =
        if (ride) copy(enabled = false, noticePending = false) else copy(profileOn = false)

    /** 关闭骑行同步；deleteCloud 时同时清空骑行同步记录 */
    fun withRideDisabled(deleteCloud: Boolean): SyncState =
        if (!deleteCloud) copy(enabled = false, noticePending = false)
        else copy(
            enabled = false, everSynced = false, noticePending = false,
            trackCursor = "", routeCursor = "",
            tracks = emptyMap(), routes = emptyMap(),
            pendingTrackDeletes = emptySet(), pendingRouteDeletes = emptySet(),
            lastSyncMs = 0,
        )

    /** 设置个人信息同步开关；关闭且 deleteCloud 时同时清空照片记录 */
    fun withProfileSet(on: Boolean, deleteCloud: Boolean): SyncState =
        if (!on && deleteCloud) copy(profileOn = false, photos = emptyMap())
        else copy(profileOn = on)
}
