/*
 * Publishes an imported off-road route and shows publish errors. The small private accessors read
 * and write the MutableState holders that the screen passes in. submitOffroadPublish runs its
 * guard checks synchronously, then uploads photos in a coroutine, builds the body, picks an
 * idempotency key, calls the API, writes the result back to the import store and reports it.
 * Failures are turned into banner text, which OffroadErrorBanner shows. The submitting flag is set
 * before the launch and cleared in finally, so calls made while a publish is running return early.
 */
package cn.galnevia.app.ui.offroad

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RoutePhotoDraft
import cn.galnevia.app.ui.theme.AppColors
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readDifficulty(state: MutableState<Difficulty?>): Difficulty? = state.value

private fun readAgreed(state: MutableState<Boolean>): Boolean = state.value
private fun setAgreed(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readSubmitting(state: MutableState<Boolean>): Boolean = state.value
private fun setSubmitting(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readErrorText(state: MutableState<String?>): String? = state.value
private fun setErrorText(state: MutableState<String?>, v: String?) { state.value = v }

private fun readDone(state: MutableState<Boolean>): Boolean = state.value
private fun setDone(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/** 上一次发布请求 + 它的幂等 key —— 仅当「同一个 body」重试时复用;body 有变化就换新 key。 */
private fun readLastAttempt(state: MutableState<Pair<OffroadPublishBody, String>?>): Pair<OffroadPublishBody, String>? = state.value
private fun setLastAttempt(state: MutableState<Pair<OffroadPublishBody, String>?>, v: Pair<OffroadPublishBody, String>?) { state.value = v }

/** 发布越野路线。幂等 key 在同一 body 的重试间保持不变。 */
internal fun submitOffroadPublish(
    draft: RoutePhotoDraft, oi: OffroadImport,
    onNeedLogin: () -> Unit, api: OffroadApi, context: Context,
    onPublished: (OffroadPublishResult) -> Unit,
    difficultyState: MutableState<Difficulty?>,
    agreedState: MutableState<Boolean>,
    submittingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    doneState: MutableState<Boolean>,
    lastAttemptState: MutableState<Pair<OffroadPublishBody, String>?>,
    scope: CoroutineScope,
) {
    // A missing difficulty returns silently, with no error text.
    val difficulty = readDifficulty(difficultyState) ?: return
    if (!readAgreed(agreedState) || readSubmitting(submittingState)) return
    // This runs before the flag is set, so an early exit here leaves no state to reset.
    if (!ProfileStore.isLoggedIn()) { onNeedLogin(); return }
    setSubmitting(submittingState, true)
    // Clears any message left from an earlier failed attempt.
    setErrorText(errorState, null)
    scope.launch {
        try {
            // On a null return, finally still clears submitting, but no error text is shown and
            // the last attempt is left unchanged.
            val photos = draft.uploadAll(onNeedLogin) ?: return@launch  // 上传草稿图;返回 null 时直接结束
            // An empty photo list becomes null, so bodies without photos still compare equal
            // across retries.
            val body = OffroadPublishBody(
                title = oi.title, polyline = oi.polyline, durationS = oi.durationS,
                declareOwnRide = true, difficulty = difficulty.name,
                photoAssetIds = photos.ifEmpty { null },
            )
            // 复用「同一 body」的 key;一旦改任何字段用新 key。
            val key = (readLastAttempt(lastAttemptState)?.takeIf { it.first == body }?.second)
                ?: UUID.randomUUID().toString()
            // Saved before the call, so a retry after a failure can reuse the key. Example: the
            // first try fails on the network with key K, and a retry with the same body sends K
            // again. Changing the difficulty gives an unequal body and a new UUID.
            setLastAttempt(lastAttemptState, body to key)
            val result = api.publish(body, key)
            // 发布成功后回写 surface/routeId,再通知。
            OffroadImportStore.of(context).also { store ->
                if (store.contains(oi.id)) {
                    // Keeps the stored surface when the result has none. The import is updated
                    // only if it is still in the store.
                    store.update(oi.id) { it.copy(surface = result.surface ?: it.surface, publishedRouteId = result.routeId) }
                }
            }
            onPublished(result)
            setDone(doneState, true)
        } catch (ce: CancellationException) {
            // Rethrown so that coroutine cancellation is not shown as a publish error.
            throw ce
        } catch (e: Exception) {
            // 交给草稿 absorb 处理,再按失败类型给出文案。
            draft.absorb(e)
            val text = when (val f = OffroadFailure.of(e)) {
                is OffroadFailure.Status -> f.message.ifEmpty { "暂时无法发布,稍后再试" }
                // Asks for login and also shows a message.
                OffroadFailure.Unauthorized -> { onNeedLogin(); "请先登录" }
                OffroadFailure.Network -> "网络连接失败,请重试"
                OffroadFailure.Decoding -> "暂时无法发布,稍后再试"
            }
            setErrorText(errorState, text)
        } finally {
            setSubmitting(submittingState, false)
        }
    }
}

/** 错误提示横幅:警示色半透明底 + 描边 + 图标 + 文案。 */
@Composable
fun OffroadErrorBanner(text: String) {
    val shape = RoundedCornerShape(12.dp)
    // The opaque base background goes first, so the translucent warning tint does not show what
    // lies behind the banner.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(AppColors.bg, shape)
            .background(AppColors.warn.copy(alpha = 0.1f), shape)
            .border(1.dp, AppColors.warn.copy(alpha = 0.25f), shape)
            .padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(18.dp), tint = AppColors.warn)
        Spacer(Modifier.size(8.dp))
        Text(text, color = AppColors.ink, fontSize = 13.sp)
    }
}

/**
 * Plain setters for screen state. Assigning the value lets Compose readers recompose.
 */
private fun setPhase(state: MutableState<GpxImportPhase>, phase: GpxImportPhase) { state.value = phase }

private fun setImported(state: MutableState<OffroadImport>, oi: OffroadImport) { state.value = oi }

private fun setDetailImport(state: MutableState<OffroadImport>, oi: OffroadImport) { state.value = oi }

private fun setPages(state: MutableState<List<FlowPage>>, pages: List<FlowPage>) { state.value = pages }
