/*
 * Shows the signed-in user's block list and lets each entry be unblocked in place. A single load
 * fills a state list from Api.service.blocks() on first composition. The when block then picks a
 * loading spinner, a full-screen error, an empty state or the list. Each row's unblock call runs
 * in the composition's coroutine scope. While that call is in flight, the row's userId sits in a
 * second state list. On success the row is dropped locally, with no reload.
 */
package cn.galnevia.app.ui.me

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.BlockedUser
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.EmptyState
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtEmptyArt
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

// 个人中心 · 黑名单管理: 列出本人拉黑的用户, 可逐个解除。
@Composable
fun BlockedUsersScreen(onBack: () -> Unit) {
    // Snapshot state list, so adding or removing entries recomposes the LazyColumn directly.
    val items = remember { mutableStateListOf<BlockedUser>() }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<ApiFailure?>(null) }
    // Membership here swaps the row's button for a spinner, so a row cannot start a second unblock
    // while its first is pending.
    val working = remember { mutableStateListOf<String>() } // 正在解除的 userId
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Sets loading and clears the old error before the call. On failure the current items stay as
    // they are. loading is reset on both outcomes because runCatching keeps the exception from
    // escaping.
    suspend fun load() {
        loading = true; error = null
        runCatching { Api.service.blocks() }
            .onSuccess { items.clear(); items.addAll(it.items) }
            .onFailure { error = apiFailure(it, "加载失败") }
        loading = false
    }
    // Keyed on Unit, so it loads once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("黑名单", onBack)

        when {
            loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = AppColors.brand) }
            // The error screen is chosen only when there are no items to show. Its retry button
            // reruns the same load in the remembered scope.
            error != null && items.isEmpty() -> ErrorState(error!!, true) { scope.launch { load() } }
            items.isEmpty() -> EmptyState(
                WtEmptyArt.MESSAGE, "还没有拉黑任何人",
                "在路线详情或评论上长按,可以拉黑发布者;拉黑后在这里随时解除",
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().wtMaxContentWidth(640.dp),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by userId keeps each row's identity stable when another row above it is
                // removed.
                items(items, key = { it.userId }) { b ->
                    WtCard(padding = 12) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // 昵称为空 (已注销账号) 时显示占位
                            Text(
                                text = b.nickname.ifBlank { "(已注销用户)" },
                                fontSize = 14.sp, color = AppColors.ink,
                                modifier = Modifier.fillMaxWidth().weight(1f),
                            )
                            if (b.userId in working) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp), color = AppColors.brand,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                TextButton(onClick = {
                                    scope.launch {
                                        // Added before the network call and removed after it
                                        // whatever the outcome. For example, tapping row A shows
                                        // A's spinner; success removes A; failure shows a toast,
                                        // and A's button returns.
                                        working.add(b.userId)
                                        runCatching { Api.service.unblockUser(b.userId) }
                                            .onSuccess { items.removeAll { it.userId == b.userId } }
                                            .onFailure { Toast.makeText(context, apiErrMsg(it, "解除失败,请稍后再试"), Toast.LENGTH_SHORT).show() }
                                        working.remove(b.userId)
                                    }
                                }) { Text("解除", fontSize = 13.sp, color = AppColors.sub) }
                            }
                        }
                    }
                }
                // Extra space after the last card, on top of the 12dp content padding.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}
