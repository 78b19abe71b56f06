package cn.galnevia.app.ui.common

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.NaviResumeState
import cn.galnevia.app.ui.theme.AppColors

/**
 * 被系统在后台关掉的提醒：记录待提醒状态、上次提醒时间与「以后再说」次数（存 prefs），
 * 规则见 [KillReminderRules]。
 */
object BackgroundKillReminder {
    private const val PREFS = "galnevia"
    private const val KEY_PENDING = "wt_kill_pending"
    private const val KEY_SHOWN_AT = "wt_kill_shown_at"
    private const val KEY_LATER = "wt_kill_later"

    /** 待提醒状态（[KillReminderRules.NONE] / PENDING / PENDING_RESUMED），供界面观察。 */
    var pending by mutableIntStateOf(KillReminderRules.NONE)
        private set
    private var loaded = false

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun load(ctx: Context) {
        if (loaded) return
        loaded = true
        pending = prefs(ctx).getInt(KEY_PENDING, KillReminderRules.NONE)
    }

    private fun setPending(ctx: Context, value: Int) {
        pending = value
        prefs(ctx).edit().putInt(KEY_PENDING, value).apply()
    }

    /** 一次被关掉的检测结果：系统关掉且设备尚未放开后台运行时置待提醒。 */
    fun noteKilled(ctx: Context, bySystem: Boolean, resumed: Boolean) {
        load(ctx)
        setPending(ctx, KillReminderRules.mark(pending, bySystem, resumed, BackgroundRunGuide.notSetUp(ctx)))
    }

    /** 导航已自动续上：提醒正文改为「已经自动接上了」。 */
    fun noteResumed(ctx: Context) {
        load(ctx)
        setPending(ctx, KillReminderRules.markResumed(pending))
    }

    /** 现在是否该弹提醒。 */
    internal fun canShow(ctx: Context, busy: Boolean, nowMs: Long): Boolean {
        load(ctx)
        val p = prefs(ctx)
        return KillReminderRules.canShow(
            pending, busy, nowMs, p.getLong(KEY_SHOWN_AT, 0L), p.getInt(KEY_LATER, 0), BackgroundRunGuide.notSetUp(ctx),
        )
    }

    internal fun markShown(ctx: Context, nowMs: Long) { prefs(ctx).edit().putLong(KEY_SHOWN_AT, nowMs).apply() }

    /** 「以后再说」：累计次数，到上限后不再提醒。 */
    internal fun later(ctx: Context) {
        val p = prefs(ctx)
        p.edit().putInt(KEY_LATER, p.getInt(KEY_LATER, 0) + 1).apply()
        setPending(ctx, KillReminderRules.NONE)
    }

    /** 去设置后本次提醒结束。 */
    internal fun done(ctx: Context) = setPending(ctx, KillReminderRules.NONE)
}

/**
 * 首页空闲时弹出「被系统关掉过」提醒；[busy] 为真（或正在导航 / 续导）时不弹。
 */
@Composable
fun BackgroundKillReminderHost(busy: Boolean) {
    val context = LocalContext.current
    var shownFor by remember { mutableStateOf<Int?>(null) }
    val pending = BackgroundKillReminder.pending
    val quiet = KillReminderRules.homeBusy(busy, NaviCompanion.navigating, NaviResumeState.resuming)
    LaunchedEffect(pending, quiet) {
        if (shownFor == null && BackgroundKillReminder.canShow(context, quiet, System.currentTimeMillis())) {
            BackgroundKillReminder.markShown(context, System.currentTimeMillis())
            shownFor = pending
        }
    }
    val shown = shownFor ?: return
    AlertDialog(
        onDismissRequest = { shownFor = null; BackgroundKillReminder.later(context) },
        title = { Text(KillReminderRules.title(), color = AppColors.ink, style = WtType.title) },
        text = { Text(KillReminderRules.body(shown), color = AppColors.sub, style = WtType.sub) },
        confirmButton = {
            TextButton(onClick = {
                shownFor = null
                BackgroundKillReminder.done(context)
                context.findActivity()?.let { BackgroundRunGuide.openSettings(it) }
            }) { Text("去设置", color = AppColors.brand) }
        },
        dismissButton = {
            TextButton(onClick = { shownFor = null; BackgroundKillReminder.later(context) }) { Text("以后再说", color = AppColors.sub) }
        },
        containerColor = AppColors.card,
    )
}
