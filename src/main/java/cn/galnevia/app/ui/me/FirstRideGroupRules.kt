/*
 * Turns the result of the my-first-rides request into a FirstRidesLoad state. From that state, or
 * from a single row, it derives whether the section is drawn, the badge count, summary lines, menu
 * actions and tags, and it merges a row after an anonymity choice. The functions are pure and hold
 * no mutable state.
 */
package cn.galnevia.app.ui.me

import cn.galnevia.app.data.FirstRide
import cn.galnevia.app.data.MyFirstRide
import cn.galnevia.app.data.MyFirstRidesResponse
import cn.galnevia.app.ui.common.apiFailure

/** 「首骑记录」分区的纯判定。 */
object FirstRideGroupRules {
    const val BADGE_TITLE = "开路先锋"

    /** 空态单行概括。 */
    const val EMPTY_LINE = "标着「等你首骑」的路线,骑完就能申领。"

    const val BADGE_HINT = "首骑一条路线"

    /** 改成匿名前的确认文案。 */
    const val CONFIRM_ANON = "改成匿名后显示为「一位骑手」,之后不能再改回留名。"

    /**
     * 404 = 端点未上线 = Off;其余失败 = Failed。
     */
    fun load(r: Result<MyFirstRidesResponse>): FirstRidesLoad {
        // getOrThrow is reached only when ex is null, so it cannot throw here.
        val ex = r.exceptionOrNull()
        return if (ex == null) FirstRidesLoad.Loaded(r.getOrThrow().items, r.getOrThrow().total)
        else if (apiFailure(ex, "").status == 404) FirstRidesLoad.Off
        else FirstRidesLoad.Failed
    }

    /** 只有加载成功才绘制分区。 */
    fun drawsGroup(l: FirstRidesLoad) = l is FirstRidesLoad.Loaded

    /** 角标数:仅 Loaded 时有值。 */
    fun badgeCount(l: FirstRidesLoad?) = (l as? FirstRidesLoad.Loaded)?.count

    /** 入口面板的单行概括。 */
    fun countLine(n: Int) = "已首骑 ${n} 条路线"

    /** 至少首骑一条即亮起。 */
    fun lit(count: Int) = count >= 1

    /** 菜单项:已匿名时不再提供「改成匿名」;可留名时提供「留名」。 */
    fun menu(row: MyFirstRide): List<FirstRideAction> = buildList {
        add(FirstRideAction.Share)
        // A row that is already anonymous never gets MakeAnonymous again, so anonymous=true with
        // canShowName=false yields only Share.
        if (!row.anonymous) add(FirstRideAction.MakeAnonymous)
        if (row.canShowName) add(FirstRideAction.ShowName)
    }

    /** 设置成功后的本地合并:有服务端返回的 fr 用它,没有按本次选择推算。 */
    fun afterChoice(row: MyFirstRide, anonymous: Boolean, fr: FirstRide?) = row.copy(
        anonymous = fr?.anonymous ?: anonymous,
        canShowName = if (anonymous) false else fr?.canShowName ?: row.canShowName,
    )

    /**
     * An author row that is also anonymous gets both tags, with 作者首骑 first.
     */
    fun tags(row: MyFirstRide): List<String> = buildList {
        if (row.author) add("作者首骑")
        if (row.anonymous) add("匿名")
    }
}
