/*
 * Builds the user-facing Chinese text for the rally flow: the meet badge, distance line, depart
 * confirmation, pending follow-or-leave prompts and coordinate-fill results. Most entries are
 * constants. The functions combine a MeetTally or plain flags into a sentence, and some return
 * null when there is nothing to show. Several functions reuse others, such as pendingOutcome and
 * pendingPromptDetail, so shared wording is defined in one place.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.MeetTally

/**
 * 集结呈现层的人话文案:徽章 / 坐标区 / 覆盖确认 / 开跑守门 / 延迟提问。
 */
object RallyCopy {
    // 等待页徽章
    const val IN_MEET = "已在集合点"
    const val AT_MEET = "已到集合点"
    const val DEPARTED = "队伍已出发"

    /** 已到/总人数徽章;没有到达数据或 judged<=0 时为 null。有人未共享位置或还有人没到时用「已到」,否则用「到齐」。 */
    fun tally(t: MeetTally): String? {
        val arrived = t.arrived ?: return null
        // Both guards prevent a meaningless badge such as "0/0". For example, arrived 3 of judged
        // 5 gives "已到 3/5", and 5 of 5 with unshared 0 gives "到齐 5/5".
        if (t.judged <= 0) return null
        // The label depends on unshared and on whether arrived reaches judged, so a partial count
        // never shows "到齐".
        return (if (t.unshared > 0 || arrived < t.judged) "已到 " else "到齐 ") + "$arrived/${t.judged}"
    }

    /** 距集合点行;coarse 时带「约」。 */
    fun meetDistance(km: Double, coarse: Boolean): String {
        // Kilometres are turned into whole metres before formatting, so 1.2345 km becomes 1235 m.
        // Math.round returns a Long here, which is then narrowed to Int.
        val s = Fmt.kmFine(Math.round(km * 1000).toInt())
        return if (coarse) "距集合点约 $s" else "距集合点 $s"
    }

    // 开跑确认
    const val DEPART_CONFIRM_BODY =
        "已到集合点的人会自动进入导航;共享着位置却没到的人会收到「跟上还是退出」,不选的话 10 分钟后自动退出队伍。"
    const val DEPART_AWAY =
        "注意:你现在不在集合点 —— 开跑后你自己也会被算成「没到的人」,要在这一页选跟上还是退出。"
    const val UNSHARED_DEPARTED_NOTE = "你没有共享位置,无法判断你是否已到集合点。"
    const val DEPART_SUB_ALL = "全队都到了,按下就出发"
    const val DEPART_SUB_SHARERS_ALL = "共享位置的人都到了,按下就出发"
    const val DEPART_SUB_NO_MEET = "没有集合点坐标 · 在共享的人直接进导航"
    const val DEPART_SUB_UNKNOWN = "在集合点的人自动进导航,没到的人可以选跟上来"

    /** 确认头一句;没有可说的内容时为 null。 */
    fun departConfirmHead(t: MeetTally): String? {
        // The clauses are joined with " · " and end with "。". For example, arrived 3, judged 5 and
        // unshared 2 give "已确认到达 3/5 人 · 未共享位置的 2 人不计入。". With no arrival data and unshared 0, the
        // result is null.
        val parts = mutableListOf<String>()
        val arrived = t.arrived
        if (arrived != null && t.judged > 0) parts += "已确认到达 $arrived/${t.judged} 人"
        if (t.unshared > 0) parts += "未共享位置的 ${t.unshared} 人不计入"
        return if (parts.isEmpty()) null else parts.joinToString(" · ") + "。"
    }

    /**
     * The sentence about unshared members is added only when the count is above zero.
     */
    fun departConfirmBodyNoMeet(unshared: Int): String =
        "这条约伴没有集合点坐标 —— 开跑后,在共享位置的人直接进入导航。" +
            (if (unshared > 0) "未共享位置的 $unshared 人不会自动进导航。" else "")

    /**
     * 自己没有共享位置时的开跑提示;给了 runButton 就补一句要点哪个按钮。
     */
    fun departUnjudged(runButton: String?): String =
        if (runButton != null) "注意:你没有共享位置 —— 开跑后不会自动进导航,要自己点「$runButton」。"
        else "注意:你没有共享位置 —— 开跑后不会自动进导航。"

    /** 开跑按钮副标题:已到人数和还没到的人数。 */
    fun departSubWaiting(arrived: Int, waiting: Int): String =
        "$arrived 人已到 · 还有 $waiting 人没到,他们可以选跟上来"

    /** 待决弹窗说明段:先说你和集合点的关系,再说选「跟上去」之后会怎样。 */
    fun pendingExplain(noMeetCoord: Boolean, atMeet: Boolean, hasMyFix: Boolean, progressAvailable: Boolean): String {
        // The branches are checked in order, so a missing meet coordinate wins even if atMeet is
        // true, and atMeet wins over hasMyFix.
        val head = when {
            noMeetCoord -> "这支队未设置集合点位置。"
            atMeet -> "你在集合点。"
            hasMyFix -> "你不在集合点。"
            else -> "还未收到你的位置。"
        }
        return head +
            (if (progressAvailable) "骑上队伍的路线会自动归队;选「跟上去」直接导航到终点。"
            else "选「跟上去」直接导航到终点,这次集结不会再和队友互相看到位置。")
    }

    /** 不选时的处理方式:组长=自行前往终点;非组长=退出。 */
    fun pendingOutcome(isOwner: Boolean): String = if (isOwner) "自行前往终点" else "退出"

    /** 待决横幅倒计时文案;clock 是格式化好的剩余时间。 */
    fun pendingCountdown(clock: String, isOwner: Boolean): String =
        "还剩 $clock —— 不选就按「${pendingOutcome(isOwner)}」处理"
    /**
     * This shares pendingOutcome with pendingCountdown, so the owner and non-owner outcome words
     * always match between the two banners.
     */
    fun pendingExpired(isOwner: Boolean): String = "时间到了 —— 正在按「${pendingOutcome(isOwner)}」处理"
    /** 待决提示文案。 */
    const val PENDING_PROMPT_TITLE = "队伍已出发"
    /** 停车后选择的提示句,语音播报也复用它。 */
    fun pendingPromptDetail(isOwner: Boolean) =
        "停车后在集结页选择跟上还是${if (isOwner) "结束集结" else "退出"}"
    /**
     * The spoken line wraps pendingPromptDetail, so editing that text changes both the prompt and
     * the voice.
     */
    fun pendingPromptVoice(isOwner: Boolean) = "队伍已经出发,${pendingPromptDetail(isOwner)}"
    const val PENDING_PROMPT_CAPSULE = "队伍已出发 · 停车后选择"

    /** 补坐标确认弹窗。 */
    const val FILL_MEET_TITLE = "补上集合点坐标"
    const val FILL_END_TITLE = "补上目的地坐标"
    fun fillNote(name: String) = "只补坐标,地名仍是「$name」;补上之后队友就能一键导航过去。"

    // 补坐标结果提示
    /** 搜不到任何地点:引导换个搜法。 */
    fun fillEmpty(query: String) = "搜不到「$query」,换个附近搜得到的地点试试(路口、加油站都行)"
    const val FILL_MEET_OK = "集合点坐标已补上,队友现在可以一键导航过去"
    const val FILL_END_OK = "目的地坐标已补上,队友现在可以一键导航过去"
    const val FILL_NOT_APPLIED = "没补上,请稍后再试"
    const val FILL_NO_COORD = "没拿到这个地点的坐标,换一个搜索结果试试"
    /**
     * isMeet chooses between the meet-point and destination wording.
     */
    fun fillUnchanged(isMeet: Boolean) =
        if (isMeet) "集合点已经是这个坐标了,没有变化" else "目的地已经是这个坐标了,没有变化"
}
