/*
 * Fixed Chinese strings for the route start-choice card and its confirm screen. Lines that show a
 * distance are built on demand from metres: Fmt.kmFine formats the distance to the rider, Fmt.km
 * formats route and skip lengths, and NearestJoin.wholeKm formats the confirm body.
 */
package cn.galnevia.app.navi

import cn.galnevia.app.data.Fmt

/** 起点选择卡片复刻路线文案,格式化走 Fmt。 */
object ReplicateChoiceCopy {

    const val TITLE = "怎么跑这条路线"

    // — 行1 从起点出发（推荐）—
    const val ROW1_TITLE = "从路线起点出发"
    const val ROW1_TAG = "推荐"
    /** dStartM = 起点到你的距离 */
    fun row1Far(dStartM: Int): String =
        "先带你去起点,距你约 ${Fmt.kmFine(dStartM)}"
    /** 已在起点附近时用 */
    const val ROW1_NEAR = "你已在起点附近,直接按路线走"
    /** 暂无定位时用 */
    const val ROW1_NOFIX = "从路线起点开始导航"

    // — 行3 自定义起点 —
    const val ROW3_TITLE = "自定义起点"
    const val ROW3_SUB = "选一个地点出发,先到路线起点再接上路线"

    // — 行4 就近切入 —
    const val ROW4_TITLE = "就近切入"
    /** 闭环路线:绕一圈回到切入点 */
    fun row4Loop(dJoinM: Int): String =
        "距你约 ${Fmt.kmFine(dJoinM)} 接上路线,绕一圈回到切入点,全程不变"
    /** 单程路线:跳过前 skipM 米 */
    fun row4Oneway(dJoinM: Int, skipM: Int): String =
        "距你约 ${Fmt.kmFine(dJoinM)} 接上路线,跳过前 ${Fmt.km(skipM)},骑到终点"

    // — 行程汇总:全程距离,有时长时附上时长 —
    fun summary(distanceM: Int, durationS: Int): String =
        if (durationS > 0) "全程 ${Fmt.km(distanceM)} · ${Fmt.duration(durationS)}"
        else "全程 ${Fmt.km(distanceM)}"

    /** 二屏确认标题 / 取消 */
    const val CONFIRM_TITLE = "就近切入"
    const val CONFIRM_OK = "就这么走"
    const val CONFIRM_CANCEL = "取消"
    /** 二屏正文:说明会跳过的公里数 */
    fun confirmBody(skipM: Int): String =
        "这么走会跳过约 ${NearestJoin.wholeKm(skipM)} 公里路段。从离你最近的路段接上,骑到终点。"

    /**
     * Same text as CONFIRM_CANCEL, but kept as its own constant.
     */
    const val CANCEL = "取消"
}
