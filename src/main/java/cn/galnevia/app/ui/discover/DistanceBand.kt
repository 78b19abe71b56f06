package cn.galnevia.app.ui.discover

/** 里程筛：minM / maxM 为米级里程下限 / 上限；null 为不限。any 两端都不限。 */
enum class DistanceBand(val label: String, val minM: Int?, val maxM: Int?) {
    any("里程不限", null, null),
    km50("<50km", null, 50_000),
    km50to150("50-150km", 50_000, 150_000),
    km150("150km+", 150_000, null);

    /** 短标签：any 显示「不限」（无「里程」前缀），其余同 label。 */
    val sheetLabel: String get() = if (this == any) "不限" else label
}
