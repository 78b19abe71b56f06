/*
 * Keeps the notification list and unread count for one logged-in account as a StateFlow, filled
 * from the API. load marks the state as loading, fetches the list, and discards the result if the
 * account changed while the request ran. delete removes an item from the list at once, then puts
 * it back at its old index if the server call fails, reporting the message through the callback.
 */
package cn.galnevia.app.ui.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.AppNotification
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.common.apiFailure
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.max

class NotificationsViewModel : ViewModel() {
    private val _state = MutableStateFlow(NotifState(loading = true))
    val state: StateFlow<NotifState> = _state.asStateFlow()

    fun load(markRead: Boolean = false) {
        val account = ProfileStore.accountId
        // Logged out means no request is made, and the state is replaced with no items.
        if (!ProfileStore.isLoggedIn) {
            _state.value = NotifState(loading = false, loggedOut = true)
            return
        }
        _state.value = _state.value.forAccount(account).copy(
            loading = true,
            error = null,
            account = account,
        )
        viewModelScope.launch {
            try {
                val res = Api.service.notifications()
                // 账号已切换时丢弃结果
                if (ProfileStore.accountId != account) return@launch
                _state.value = NotifState(
                    loading = false,
                    items = res.items,
                    unread = res.unread,
                    account = account,
                )
                // The mark-read request is sent only when something is unread; its failure is
                // swallowed, and unread is still set to 0 locally.
                if (markRead && res.unread > 0) {
                    runCatching { Api.service.markNotificationsRead() }
                    if (ProfileStore.accountId == account) {
                        _state.value = _state.value.copy(unread = 0)
                    }
                }
            } catch (e: Exception) {
                // A failure for an account that is no longer active is dropped, so it cannot
                // overwrite the new account's state.
                if (ProfileStore.accountId == account) {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = apiFailure(e, "加载失败"),
                    )
                }
            }
        }
    }

    /**
     * 删除一条通知：
     * - 乐观更新：立刻从列表移除
     * - 失败回滚：插回原位置（保持原顺序）
     * - 404 视为成功
     */
    fun delete(n: AppNotification, onFail: (String) -> Unit) {
        val items = _state.value.items
        val idx = items.indexOfFirst { it.id == n.id }
        // An id not in the current list means nothing is removed and no request is sent.
        if (idx < 0) return
        // 乐观移除：未读数也同步自减
        _state.value = _state.value.copy(
            items = items.filterNot { it.id == n.id },
            unread = if (n.isRead) _state.value.unread else max(0, _state.value.unread - 1),
        )
        viewModelScope.launch {
            val res = runCatching { Api.service.deleteNotification(n.id) }
            // A thrown exception yields no response and counts as failure; 404 counts as success.
            val ok = res.getOrNull()?.let { it.isSuccessful || it.code() == 404 } ?: false
            if (!ok) {
                // 回滚：把条目按原位置插回去
                val cur = _state.value.items.toMutableList()
                // The list may have shrunk meanwhile, so the index is clamped, e.g. old index 5
                // with 3 items now appends at 3.
                cur.add(minOf(idx, cur.size), n)
                _state.value = _state.value.copy(items = cur, unread = _state.value.unread + if (n.isRead) 0 else 1)
                onFail(res.exceptionOrNull()?.let { apiErrMsg(it, "删除失败,请稍后再试") } ?: "删除失败,请稍后再试")
            }
        }
    }
}
