/*
 * Submits a check-in for a route through PhoneGate. It then writes the results into Compose state
 * holders supplied by the caller: the returned count, the checked-in flag, a reloaded check-in
 * list and, when the province count grew, a celebration footprint. An HTTP 401 sets a login prompt
 * unless a login is already flagged. Other errors show a toast, and cancellation is rethrown.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Checkin
import cn.galnevia.app.data.CheckinBody
import cn.galnevia.app.data.Footprint
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.ui.common.apiErrMsg
import retrofit2.HttpException
import java.util.concurrent.CancellationException

/** 打卡:返回 checkinCount → 同步到外部 state;再拉 checkins 列表 +
 * 拉 footprint 判断是否庆祝。 */
internal suspend fun checkinFlow(
    context: Context,
    d: RouteDetail,
    note: String,
    checkinState: MutableIntState,
    checkedIn: MutableState<Boolean>,
    checkins: MutableState<List<Checkin>>,
    celebration: MutableState<Footprint?>,
    loginGuide: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // 打卡经 PhoneGate 把关。昵称跟档案走。
        val r = PhoneGate.guarded { Api.service.checkinRoute(d.id, CheckinBody(ProfileStore.nickname, note)) }
        checkinState.intValue = r.checkinCount
        checkedIn.value = true
        Toast.makeText(context, "已打卡 · 点亮足迹", Toast.LENGTH_SHORT).show()
        // 重拉打卡列表
        loadCheckins(d.id)?.let { checkins.value = it }
        // 拉一次 footprint,跟上次已知的省数比
        val fp = runCatching { Api.service.footprint() }.getOrNull()
        // A failed footprint fetch is swallowed, so the completed check-in still stands.
        if (fp != null) {
            // SharedPreferences 缓存上次省份数,>上次就触发庆祝
            val sp = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
            val last = sp.getInt("wt_last_province_count", 0)
            // The new count is stored before the comparison, so growth celebrates only once:
            // cached 3 and new 4 triggers it and stores 4, then a later check-in at 4 does not.
            sp.edit().putInt("wt_last_province_count", fp.provinceCount).apply()
            if (fp.provinceCount > last) {
                celebration.value = fp
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation skips the generic error toast.
        throw e
    } catch (e: Exception) {
        if (e is HttpException && e.code() == 401) {
            // 未登录/会话超期 — 尚未标记需登录时引导登录;已标记就静默。
            if (!SessionExpiry.needsLogin) {
                loginGuide.value = "一键复刻和打卡会记入你的路线与足迹,登录后可跨设备同步。"
            }
        } else {
            Toast.makeText(context, apiErrMsg(e, "打卡失败"), Toast.LENGTH_SHORT).show()
        }
    } finally {
        // Cleared on success, on error and on cancellation alike.
        busy.value = false
    }
}
