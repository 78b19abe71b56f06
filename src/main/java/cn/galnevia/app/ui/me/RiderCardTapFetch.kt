/*
 * Refreshes tag definitions, then requests a rider's public card and stores it in the given state.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RiderPublicCard
import cn.galnevia.app.data.RiderTagStore

/** 刷新标签定义后拉取公开名片；失败保留已有数据。 */
internal suspend fun fetchRiderCard(
    userId: String,
    card: MutableState<RiderPublicCard?>,
) {
    RiderTagStore.refreshDefs()
    // A thrown exception or a null result skips the assignment.
    runCatching { Api.service.userCard(userId) }.getOrNull()?.let { fetched ->
        card.value = fetched
    }
}
