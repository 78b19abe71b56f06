/*
 * Collects small pieces used by the route-detail screen: card and footprint layouts, the check-in
 * confirm button, segment ordering and naming, report submission, and the detail fetch wrapped in
 * ApiResult. It also holds a process-wide JSON cache. The report helpers close their dialog before
 * running a request. The two code-based report helpers only show a toast, and submitCheckinReport
 * also removes the reported check-in from the list. AppCache stores encoded values with their
 * write time. Callers can read a value whatever its age and separately ask whether it is still
 * within a max age such as DetailCache.MAX_AGE_MS.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Checkin
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.Footprint
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.ReportBody
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.RouteSegment
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.theme.AppColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** 详情页的分组卡片：小标题 + 内容。 */
@Composable
internal fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The inner column spaces the caller's content 8dp apart under the title.
    WtCard(Modifier.fillMaxWidth(), padding = 14) {
        Text(title, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** 点亮新省份时的足迹弹窗正文。 */
@Composable
internal fun FootprintBody(fp: Footprint) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("已点亮 ${fp.provinceCount} 个省份 · ${fp.cityCount} 个城市", color = AppColors.ink, fontSize = 15.sp)
        // The province list line is skipped when the list is empty.
        if (fp.provinces.isNotEmpty()) Text(fp.provinces.joinToString(" · "), color = AppColors.sub, fontSize = 13.sp)
        Text("打卡 ${fp.checkinCount} 次 · 骑过 ${fp.routeCount} 条路线", color = AppColors.sub, fontSize = 12.sp)
    }
}

/** 打卡弹窗的确认键：关弹窗，带上备注去打卡。 */
@Composable
internal fun CheckinConfirmButton(
    sheet: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    checkinCount: MutableIntState,
    detail: RouteDetail,
    checkedIn: MutableState<Boolean>,
    context: Context,
    checkins: MutableState<List<Checkin>>,
    message: MutableState<String?>,
    note: MutableState<String>,
    footprint: MutableState<Footprint?>,
) {
    // The sheet is closed before the check-in starts. The note is trimmed, so a note of only
    // spaces is sent as an empty string.
    TextButton(onClick = {
        sheet.value = false
        doCheckin(scope, busy, context, detail, checkinCount, checkedIn, checkins, footprint, message, note.value.trim())
    }) { Text("打卡", color = AppColors.brand) }
}

/** 分段按 seq 排。 */
internal object SegmentOrder : Comparator<RouteSegment> {
    /**
     * Only seq is compared; segments with equal seq compare as equal.
     */
    override fun compare(a: RouteSegment, b: RouteSegment): Int = a.seq.compareTo(b.seq)
}

/** 第 seq 段的起止地名「A → B」；途经点名不够时为 null。 */
internal fun legName(names: List<String>, seg: RouteSegment): String? {
    // seq is treated as 1-based into names. For example, with names [A, B, C], seq 2 gives "B →
    // C", while seq 3 needs names[3] and yields null.
    val from = names.getOrNull(seg.seq - 1) ?: return null
    val to = names.getOrNull(seg.seq) ?: return null
    return "$from → $to"
}

/** 举报打卡：关弹窗后提交；成功就从本地列表移掉这条。 */
internal fun submitCheckinReport(
    scope: CoroutineScope,
    open: MutableState<Checkin?>,
    context: Context,
    c: Checkin,
    checkins: MutableState<List<Checkin>>,
    reason: String,
) {
    // The dialog is closed immediately, before the request is made.
    open.value = null
    scope.launch {
        // Any thrown error counts as a failed report.
        val ok = runCatching {
            Api.service.reportCheckin(c.id, ReportBody(reason, nickname = ProfileStore.nickname))
        }.isSuccess
        // Every check-in with the reported id is filtered out, and only when the report succeeded.
        if (ok) checkins.value = checkins.value.filterNot { it.id == c.id }
        Toast.makeText(context, if (ok) "已收到举报,感谢反馈" else "举报失败,请稍后再试", Toast.LENGTH_SHORT).show()
    }
}

/** 举报评论：关弹窗后提交（成功会从列表移掉）。 */
internal fun submitCommentReport(
    scope: CoroutineScope,
    open: MutableState<Comment?>,
    context: Context,
    c: Comment,
    comments: MutableState<List<Comment>>,
    reason: String,
) {
    open.value = null
    // Result handling, including any list update, happens in reportComment.
    scope.launch { reportComment(context, c, reason, comments) }
}

/** 按举报码举报一条打卡，结果只做提示。 */
internal suspend fun checkinCodeCoroutine(context: Context, c: Checkin, code: String, message: MutableState<String?>) {
    // Unlike submitCheckinReport, no list is changed here; the outcome is only shown as a toast.
    val ok = runCatching { Api.service.reportCheckin(c.id, ReportBody(code, nickname = ProfileStore.nickname)) }.isSuccess
    Toast.makeText(context, if (ok) "已收到举报,感谢反馈" else "举报失败,请稍后再试", Toast.LENGTH_SHORT).show()
}

/** 按举报码举报一条评论，结果只做提示。 */
internal suspend fun commentCodeCoroutine(context: Context, c: Comment, code: String, message: MutableState<String?>) {
    val ok = runCatching { Api.service.reportComment(c.id, ReportBody(code, nickname = ProfileStore.nickname)) }.isSuccess
    Toast.makeText(context, if (ok) "已收到举报,感谢反馈" else "举报失败,请稍后再试", Toast.LENGTH_SHORT).show()
}

/** 发评论的请求体，交给 PhoneGate 把关后执行。 */
internal class PostCommentBlock(private val d: RouteDetail, private val t: String) : suspend () -> Comment {
    /**
     * Calling the block sends the comment through sendComment and returns the created Comment.
     */
    override suspend fun invoke(): Comment = sendComment(d, t)
}

/** 一次请求的结果：成功值或失败说明。 */
internal sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    /**
     * Err is typed on Nothing, so it fits an ApiResult of any value type.
     */
    data class Err(val error: ApiFailure) : ApiResult<Nothing>
}

/** 拉路线详情，失败转成 [ApiResult.Err]（协程取消照抛）。 */
internal suspend fun fetchRouteDetail(routeId: String): ApiResult<RouteDetail> = try {
    ApiResult.Ok(Api.service.routeDetail(routeId))
} catch (e: CancellationException) {
    // Cancellation is rethrown so the caller's coroutine still stops. Every other exception
    // becomes an Err with "加载失败" as the fallback text.
    throw e
} catch (e: Exception) {
    ApiResult.Err(apiFailure(e, "加载失败"))
}

/** 路线详情缓存的键前缀与新鲜期。 */
internal object DetailCache {
    const val PREFIX = "route_detail:"
    /**
     * 5 × 60,000 ms = 300,000 ms, which is five minutes.
     */
    const val MAX_AGE_MS = 5 * 60_000L
}

/** 进程内的 JSON 缓存：存值与写入时刻；过期的值仍可读（先显示旧的再刷新）。 */
internal object AppCache {
    private class Entry(val json: String, val atMs: Long)
    private val entries = HashMap<String, Entry>()
    /**
     * Unknown keys in stored JSON are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Synchronized
    fun <T> readStale(key: String, serializer: KSerializer<T>): T? =
        entries[key]?.let { runCatching { json.decodeFromString(serializer, it.json) }.getOrNull() }

    @Synchronized
    fun isFresh(key: String, maxAgeMs: Long): Boolean =
        entries[key]?.let { System.currentTimeMillis() - it.atMs < maxAgeMs } ?: false

    @Synchronized
    fun <T> write(key: String, value: T, serializer: KSerializer<T>) {
        // Writing replaces any earlier entry and resets its age. Encoding is not wrapped, so a
        // serializer failure reaches the caller.
        entries[key] = Entry(json.encodeToString(serializer, value), System.currentTimeMillis())
    }
}
