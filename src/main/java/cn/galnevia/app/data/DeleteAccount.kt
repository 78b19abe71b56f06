/*
 * Makes the delete call with any failure captured, then on the main thread lets deleteOutcome
 * weigh the token used against the current session.
 */
package cn.galnevia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 以会话 [t] 调用删号接口，回主线程后按结果与当前会话定夺：
 * PURGE 清本地数据并升版本，FAILED 记下错误文案，STALE 不处理。
 */
suspend fun deleteAccount(
    t: String,
    beforePurge: () -> Unit,
    failureText: (Throwable) -> String,
) {
    // runCatching stops exceptions from escaping, so the busy flag below is still reset.
    val r = runCatching { Api.service.deleteAccount("Bearer $t") }
    withContext(Dispatchers.Main) {
        // Cleared before the outcome is applied, on every branch.
        ProfileStore.deletingAccount = false
        when (ProfileStore.deleteOutcome(t, ProfileStore.sessionToken, r.isSuccess)) {
            ProfileStore.DeleteOutcome.PURGE -> {
                beforePurge()
                ProfileStore.purgeLocalData()
                // 只有删号成功才升版本。
                ProfileStore.accountDeletedVersion++
            }
            ProfileStore.DeleteOutcome.FAILED -> ProfileStore.deleteAccountError = failureText(r.exceptionOrNull()!!)
            ProfileStore.DeleteOutcome.STALE -> Unit
        }
    }
}
