/*
 * Maps each badge title to its fixed explanation: what the badge means, how to earn it, and the
 * unit shown after progress numbers. The only way in is `of`, which reads a private read-only map
 * held in the companion, so there is no mutable state and no required call order. Lookups match
 * the title string exactly, so a title must be written with the same characters as its key here.
 * For example, `of("打卡达人")` returns the entry whose unit is "条路线", and progress text then reads
 * like "3/10 条路线".
 */
package cn.galnevia.app.ui.me

/** 勋章说明 + 获得条件 (纯数据) */
data class BadgeInfo(
    /** 一句话说这勋章是什么 */
    val meaning: String,
    /** 怎样的条件能拿到 */
    val condition: String,
    /** 进度的单位 (进度文字 "3/5 条路线" 里的"条路线") */
    val unit: String
) {
    /**
     * The companion holds the table, so it is built once and shared by every caller instead of
     * being rebuilt per lookup.
     */
    companion object {
        /**
         * Returns null for any title that is not a key in the table, so callers must handle badges
         * that have no explanation. `TABLE` is read only when the function is called, so it is
         * already initialized despite being declared below.
         */
        fun of(title: String): BadgeInfo? = TABLE[title]

        /**
         * Keys must be unique, because `mapOf` keeps only the last value for a repeated key. Each
         * value's unit should match how that badge's progress is counted, such as routes, cities,
         * kilometres or rides.
         */
        private val TABLE: Map<String, BadgeInfo> = mapOf(
            "首次打卡" to BadgeInfo(
                "第一次在路线上留下足迹。",
                "在任意一条路线上打卡。", "条路线"
            ),
            "打卡达人" to BadgeInfo(
                "打卡过的路线达到十条。",
                "在 10 条不同的路线上打卡(同一条路线只计一次)。", "条路线"
            ),
            "打卡狂魔" to BadgeInfo(
                "打卡过的路线达到五十条。",
                "在 50 条不同的路线上打卡(同一条路线只计一次)。", "条路线"
            ),
            "打卡宗师" to BadgeInfo(
                "打卡过的路线达到一百条。",
                "在 100 条不同的路线上打卡(同一条路线只计一次)。", "条路线"
            ),
            "路线收藏家" to BadgeInfo(
                "收藏的路线达到二十条。",
                "收藏 20 条路线。", "条路线"
            ),
            "路线大藏家" to BadgeInfo(
                "收藏的路线达到五十条。",
                "收藏 50 条路线。", "条路线"
            ),
            "城市猎人" to BadgeInfo(
                "足迹到过十座城市。",
                "在 10 个不同城市的路线上打卡。", "个城市"
            ),
            "扫城高手" to BadgeInfo(
                "足迹到过三十座城市。",
                "在 30 个不同城市的路线上打卡。", "个城市"
            ),
            "三省通衢" to BadgeInfo(
                "足迹跨过三个省份。",
                "在 3 个不同省份的路线上打卡。", "个省份"
            ),
            "走遍十省" to BadgeInfo(
                "足迹跨过十个省份。",
                "在 10 个不同省份的路线上打卡。", "个省份"
            ),
            "踏遍全国" to BadgeInfo(
                "足迹覆盖全国全部省级行政区。",
                "在 34 个省级行政区的路线上打卡。", "个省级行政区"
            ),
            "百里挑一" to BadgeInfo(
                "累计骑行突破一百公里。",
                "累计骑行里程达到 100 公里。", "公里"
            ),
            "千里走单骑" to BadgeInfo(
                "累计骑行突破一千公里。",
                "累计骑行里程达到 1000 公里。", "公里"
            ),
            "万里摩途" to BadgeInfo(
                "累计骑行突破一万公里。",
                "累计骑行里程达到 10000 公里。", "公里"
            ),
            "三万里" to BadgeInfo(
                "累计骑行突破三万公里。",
                "累计骑行里程达到 30000 公里。", "公里"
            ),
            "起步骑" to BadgeInfo(
                "完成十次骑行。",
                "累计完成 10 次骑行(随便溜溜与导航均计)。", "次"
            ),
            "老骑手" to BadgeInfo(
                "完成五十次骑行。",
                "累计完成 50 次骑行(随便溜溜与导航均计)。", "次"
            ),
            "铁屁股" to BadgeInfo(
                "完成一百次骑行。",
                "累计完成 100 次骑行(随便溜溜与导航均计)。", "次"
            ),
            "一日两百" to BadgeInfo(
                "一趟骑出两百公里。",
                "单次骑行里程达到 200 公里。", "公里"
            ),
            "登高客" to BadgeInfo(
                "累计爬升三千米。",
                "累计爬升达到 3000 米。", "米"
            ),
            "环线达人" to BadgeInfo(
                "骑完五条环线。",
                "完成 5 次起点与终点相同的环线骑行。", "次"
            ),
            "风驰电掣" to BadgeInfo(
                "最高时速达到一百二十公里。",
                "任意一次骑行的最高时速达到 120 公里/小时。", "公里/小时"
            ),
            "夜行者" to BadgeInfo(
                "五次在夜色中收车。",
                "累计 5 次在 20:00 至次日 5:00 之间结束的骑行。", "次"
            ),
            "早鸟会员" to BadgeInfo(
                "野径早期支持者的标志。",
                "早鸟终身会员专属。", ""
            ),
            "开路先锋" to BadgeInfo(
                "第一个骑完一条路线的人。",
                "成为一条路线的首骑。", ""
            )
        )
    }
}
