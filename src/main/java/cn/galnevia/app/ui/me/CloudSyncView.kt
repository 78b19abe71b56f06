package cn.galnevia.app.ui.me

import cn.galnevia.app.data.CloudSync

/**
 * 「云端同步」入口行的显示快照。
 * [available]:null=还没拿到值, true/false=同步可用/不可用;[enabled]=同步开关。
 */
data class CloudSyncView(
    val loggedIn: Boolean,
    val available: Boolean? = null,
    val needsUpdate: Boolean = false,
    val enabled: Boolean = false,
    val profileEnabled: Boolean = true,
    val profileKnown: Boolean = true,
    val status: CloudSync.Status = CloudSync.Status.Idle,
    val lastSyncMs: Long = 0L,
)
