/*
 * Holds the Chinese text for the cloud sync screen, its consent dialog and its close dialog, plus
 * two helpers that turn sync state into display text. rowStatus maps the two sync switches and a
 * failure flag to a label and an error-colour flag. lastSync formats a timestamp relative to the
 * current time, using the device's default time zone.
 */
package cn.galnevia.app.ui.me

/**
 * 「云端同步」页及关闭弹窗的中文文案,集中一处。
 * 纯静态常量 + 行状态与上次同步时间的文案计算。
 */
object CloudSyncCopy {
    const val TITLE = "云端同步"
    const val DESC = "车库和爱车照片随账号同步,骑行记录和路线经你同意后才同步,都可以随时关闭。"
    const val RIDE_EXPLANATION = "骑行记录和路线经你同意后才同步,可以随时关闭。"
    const val PROFILE_EXPLANATION = "车库和爱车照片随账号同步,可以随时关闭。"
    const val LOGIN_PROMPT = "登录后可开启云端同步"
    const val UNAVAILABLE = "云端同步暂未开放"
    const val NEEDS_UPDATE = "请将野径更新至最新版本后再开启云端同步。"
    const val SYNCING = "正在同步…"
    const val FAILED = "同步失败,将自动重试"
    const val ENABLE_FAILED = "未能开启云端同步,请稍后重试。"
    const val CLOSE_FAILED = "未能关闭云端同步,请稍后重试。"

    // 行状态文案
    const val ROW_ON = "已开启"
    const val ROW_OFF = "未开启"
    const val ROW_FAILED = "同步失败"
    const val ROW_RIDE_ONLY = "仅骑行记录"
    const val ROW_PROFILE_ONLY = "仅车库"
    const val ROW_RIDE = "骑行记录与路线"
    const val ROW_PROFILE = "车库与爱车照片"

    // 同意弹窗
    const val CONSENT_TITLE = "开启骑行记录同步"
    const val CONSENT_BODY_HEAD = "骑行记录包含行踪轨迹,属于敏感个人信息。开启即表示你同意按"
    const val CONSENT_LINK = "《隐私政策》"
    const val CONSENT_BODY_TAIL = "将上述数据加密上传并保存;可随时关闭并删除云端数据。"
    const val CONSENT_OK = "同意并开启"
    const val CANCEL = "取消"

    // 关闭弹窗
    const val CLOSE_TITLE_RIDE = "关闭骑行记录与路线同步"
    const val CLOSE_TITLE_PROFILE = "关闭车库与爱车照片同步"
    const val CLOSE_BODY = "两种方式都不会删除这台手机上的数据。"
    const val CLOSE_ONLY = "仅关闭"
    const val CLOSE_DELETE = "关闭并删除云端数据"

    /**
     * 同步入口行的状态文案与是否错误色:
     * 两项都未开启 → 未开启;同步失败 → 同步失败(错误色);
     * 否则按开启的子项给出 已开启 / 仅骑行记录 / 仅车库。
     */
    fun rowStatus(ride: Boolean, profile: Boolean, failed: Boolean): Pair<String, Boolean> = when {
        // Order matters here: the both-off check runs before the failure check, so (false, false,
        // true) gives ("未开启", false) rather than an error label.
        !ride && !profile -> ROW_OFF to false
        failed -> ROW_FAILED to true
        ride && profile -> ROW_ON to false
        // Reached only when exactly one switch is on, so the else branch means profile alone is
        // on.
        ride -> ROW_RIDE_ONLY to false
        else -> ROW_PROFILE_ONLY to false
    }

    /**
     * "上次同步" 时间文案,前缀「上次同步」。
     * 今天/昨天/更早 → "上次同步:今天 14:32" / "上次同步:昨天 09:05" / "上次同步:6月8日 21:10"。
     */
    fun lastSync(ms: Long, now: Long = System.currentTimeMillis()): String {
        // Hours and minutes come from SimpleDateFormat in the default time zone, matching the
        // Calendar instances used for the day comparison below.
        val hm = java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA).format(java.util.Date(ms))
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = ms }
        val nowCal = java.util.Calendar.getInstance().apply { timeInMillis = now }
        val day = when {
            sameDay(cal, nowCal) -> "今天"
            // Subtracting one day through Calendar.add rolls over the year boundary, so if now is
            // Jan 1 a timestamp from Dec 31 still reads 昨天. Any other day, including a future one,
            // falls through to the month-day branch.
            sameDay(cal, java.util.Calendar.getInstance().apply { timeInMillis = now; add(java.util.Calendar.DAY_OF_YEAR, -1) }) -> "昨天"
            else -> java.text.SimpleDateFormat("M月d日", java.util.Locale.CHINA).format(java.util.Date(ms))
        }
        return "上次同步:$day $hm"
    }

    /**
     * Compares calendar year and day-of-year rather than a 24-hour span, so 23:59 and 00:01 on the
     * next day count as different days.
     */
    private fun sameDay(a: java.util.Calendar, b: java.util.Calendar): Boolean =
        a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR) &&
            a.get(java.util.Calendar.DAY_OF_YEAR) == b.get(java.util.Calendar.DAY_OF_YEAR)
}
