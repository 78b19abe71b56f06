package cn.galnevia.app.ui.rally

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.ui.common.StatItem
import kotlin.math.abs

// This file shows part of the class RallyViewModel. This part holds the clipboard copy and
// share actions for a rally code, the departure statistic with its elapsed-time formatting,
// and the nested enums and the RallyPostConsent types.
// Members of the class used here, declared in other parts:
//   val snapshot: RallySnapshot?
//   fun showToast(s: String, kind: ToastKind, z: Boolean) with z defaulted
class RallyViewModel {
    companion object {
        /** 集结时间 → 出发统计胶囊(倒计时 / 已过集合),无集结时间或无法解析时返回 null。*/
        fun departureStat(meetTime: String?): StatItem? {
            val s = Fmt.secondsUntil(meetTime ?: return null) ?: return null
            val (v, u) = elapsed(abs(s))
            // Zero seconds left counts as 已过集合, since only a positive count reads as 距集合.
            return StatItem(v, if (s > 0) "距集合" else "已过集合", u)
        }

        /**
         * Converts seconds to whole minutes, dropping leftover seconds, then picks the largest
         * unit: 125 s gives "2" 分钟, 3900 s gives "1小时5" 分, and 90000 s gives "1天1" 小时.
         */
        private fun elapsed(total: Long): Pair<String, String> {
            // abs(Long.MIN_VALUE) stays negative, so the clamp turns that input into "0" 分钟.
            val m = (total / 60).coerceAtLeast(0)
            if (m < 60) return "$m" to "分钟"
            val h = m / 60
            val mm = m % 60
            return if (h < 24) {
                if (mm == 0L) "$h" to "小时" else "${h}小时$mm" to "分"
            } else {
                val d = h / 24
                val hh = h % 24
                if (hh == 0L) "$d" to "天" else "${d}天$hh" to "小时"
            }
        }
    }

        private enum class AutoOpen { OPENED, FALLBACK, HANDLED }

        fun copyCode(code: String, ctx: Context) {
            // A missing clipboard service becomes null through the safe cast and is reported with
            // a toast instead of a crash.
            val c = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (c == null) {
                showToast("复制失败,请手动记下这个码", ToastKind.FAILURE)
                return
            }
            c.setPrimaryClip(ClipData.newPlainText("集结码", code))
            // From API 33 the system shows its own copy confirmation, so the app toast appears
            // only on older versions.
            if (Build.VERSION.SDK_INT < 33) showToast("集结码已复制", ToastKind.INFO)
        }

        fun shareCode(code: String, ctx: Context) {
            // 优先取集合点名;快照缺失时退回「一起骑」。
            val meetPoint = snapshot?.meetPoint ?: "一起骑"
            val text =
                "「${meetPoint}」集结码:$code\n" +
                    "在野径 App 的约伴页点「输集结码」就能加入,骑行中互相看到位置。\n" +
                    "了解野径:${RemoteConfig.shareLandingUrl}"
            // 静默复制兜底:分享面板关掉后码仍在剪贴板,可手动粘贴。
            runCatching {
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                    ?.setPrimaryClip(ClipData.newPlainText("集结码", code))
            }
            val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
            // FLAG_ACTIVITY_NEW_TASK 满足从应用 Context 起 Activity;runCatching 兜住没有任何
            //   可分享应用时的 ActivityNotFoundException,不让分享崩应用。
            runCatching {
                ctx.startActivity(Intent.createChooser(send, "分享集结码").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // This runs after startActivity returns, so the toast appears only once the
                // chooser has opened.
                if (Build.VERSION.SDK_INT < 33) {
                    showToast("已打开分享 · 集结码也已复制", ToastKind.INFO)
                }
            }.onFailure { showToast("没有可用的分享方式,可以先复制再粘贴给队友", ToastKind.FAILURE) }
        }
    enum class RallyNavIntent { MEET, ROUTE, END }

    sealed interface RallyPostConsent {
        data object FinalEnd : RallyPostConsent
        data class Nav(val intent: RallyNavIntent) : RallyPostConsent
    }
}
