package cn.galnevia.app.ui.nav

import cn.galnevia.app.data.GateVerdict

/**
 * 摩托合规闸门底单的文案:标题、正文与次要动作(开通会员 / 登录 / 申诉)。纯函数。
 */
object MotoGateCopy {

    /** 「继续导航」之外最多一个次要动作。 */
    sealed interface Secondary {
        data class Upgrade(val label: String) : Secondary
        data object Login : Secondary
        data object Appeal : Secondary
    }

    private const val CAR_LINE = "本次将按汽车路线导航,路上可能有禁摩路段,请留意现场标志。"
    private const val RESET_LINE = "今天的已经用完了,明天 0 点恢复。"

    fun title(reason: String): String = when (reason) {
        "account_banned" -> "账号暂停使用中"
        "replicate_exhausted" -> "复刻次数今天已用完"
        "quota_exhausted" -> "今天的摩托合规规划次数已用完"
        "login_required" -> "登录后才能用摩托合规规划"
        "peak_reserved" -> "高峰时段摩托合规规划已满"
        else -> "这一趟按汽车导航"
    }

    fun body(v: GateVerdict): String = when {
        v.banned -> "账号暂停期间用不了导航和其它功能,已买的会员不受影响。可以提交申诉,我们会人工处理。"
        v.reason == "replicate_exhausted" -> v.message.ifBlank { "复刻次数$RESET_LINE" }
        v.reason == "engine_unavailable" ->
            "本机现在用不了摩托导航。$CAR_LINE" + if (v.chargedNote == null) "这一趟不会扣次数。" else ""
        v.reason == "login_required" -> loginRequiredBody(v.limitToday.takeIf { it > 0 })
        else -> v.message.ifBlank { localBody(v.reason, v.paid, v.limitToday) }
    }

    /** 本机判定(服务端没给正文)时的正文;[limit] 不大于 0 时不报数字。 */
    fun localBody(reason: String, paid: Boolean, limit: Int): String = when (reason) {
        "quota_exhausted" -> when {
            limit <= 0 -> "今天的摩托合规规划次数$RESET_LINE$CAR_LINE"
            paid -> "会员每天有 $limit 次摩托合规规划,$RESET_LINE$CAR_LINE"
            else -> "免费账号每天有 $limit 次摩托合规规划,$RESET_LINE$CAR_LINE"
        }
        "login_required" -> loginRequiredBody(limit.takeIf { it > 0 })
        else -> CAR_LINE
    }

    /** 未登录时的正文;不知道免费 / 会员的次数时不写数字。 */
    fun loginRequiredBody(freeLimit: Int?, paidLimit: Int? = null): String {
        val count = freeLimit?.let { f -> "每天能用 $f 次" + (paidLimit?.let { "(会员 $it 次)" } ?: "") } ?: "就能用"
        return "登录后${count}摩托合规规划,自动绕开禁摩路段。$CAR_LINE"
    }

    fun secondary(v: GateVerdict): Secondary? = when {
        v.banned -> Secondary.Appeal
        v.reason == "login_required" -> Secondary.Login
        v.reason == "engine_unavailable" -> null
        v.upgrade && !v.paid -> Secondary.Upgrade(v.upgradeLabel.ifBlank { "开通会员" })
        else -> null
    }
}
