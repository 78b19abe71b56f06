package cn.galnevia.app.data

/**
 * 报告周期导航的纯逻辑：按 [kind] 的统计窗口平移一档，并钳制在 [today] 及之前。
 */
object RideReportPeriod {

    /**
     * 在 [kind] 维度下、由 [anchor] 锚定的窗口平移一档。
     *
     *  - [step] 为负表示「更早」（回看），为非负表示「更晚」（推进）。
     *  - 返回新窗口的末端日期（YYYYMMDD），并钳制为不晚于 [today]。
     *  - 若新窗口起端已在 [today] 之后（即整窗在未来），返回 null 表示「无法再前进」。
     *
     * 复用 [RideReport.range] 取出当前窗口端点、[RideReport.addDays] 算下一窗口锚点，
     * YEAR 档直接由 anchor 年号 ± 1 得到。
     */
    fun shift(kind: RideReportKind, anchor: Int, step: Int, today: Int): Int? {
        // A step of zero counts as forward.
        val sign = if (step < 0) -1 else 1
        val (cs, ce) = RideReport.range(kind, anchor)
        val nextAnchor = when (kind) {
            // 日/周：平移一天/7 天
            RideReportKind.DAY -> RideReport.addDays(anchor, sign)
            // Steps from the window start rather than the anchor, so any anchor weekday lands
            // inside the adjacent week.
            RideReportKind.WEEK -> RideReport.addDays(cs, sign * 7)
            // 月：推进以「当前窗口末端 + 1 天」落入下一月；
            //     回退以「当前窗口起端 - 1 天」落入上一月
            RideReportKind.MONTH ->
                if (sign < 0) RideReport.addDays(cs, -1) else RideReport.addDays(ce, 1)
            // 年：整年平移一年，锚定到 1 月 1 日
            RideReportKind.YEAR -> (anchor / 10000 + sign) * 10000 + 101
        }
        // 下一窗口起端已超 today → 不允许前进
        val (ns, ne) = RideReport.range(kind, nextAnchor)
        // A window starting after today lies wholly in the future, so null is returned instead of
        // a date.
        if (ns > today) return null
        // 窗口末端不越过 today
        return minOf(ne, today)
    }

    /**
     * 年度档下，[anchor] 与 [today] 同年且 [today] 处于十二月时返回 true；其余情况返回 false。
     */
    fun yearEndBadge(kind: RideReportKind, anchor: Int, today: Int): Boolean {
        if (kind != RideReportKind.YEAR) return false
        if (anchor / 10000 != today / 10000) return false
        // Takes the month digits of YYYYMMDD, e.g. 20241215 / 100 = 202412, then % 100 = 12.
        return (today / 100) % 100 == 12
    }
}
