/*
 * Region route sizes, each carrying its display label, subtitle, target distance and prompt hint.
 */
package cn.galnevia.app.ui.createroute

/** AI 区域路线的规模档位：标签、副标题、目标公里数与提示文本。 */
enum class RegionScale(val label: String, val sub: String, val targetKm: Int, val hint: String) {
    /**
     * Targets rise with declaration order, from 15 to 180 km.
     */
    stroll("随手遛弯", "~15km·<1h", 15, "约15公里(随手遛弯,红绿灯少)"),
    suburb("城郊小转", "~30km·1-2h", 30, "约30公里(城郊小转,1-2小时)"),
    half("半日微游", "~60km·半天", 60, "约60公里(半日微游,景点/湖/古镇)"),
    day("一日巡游", "~110km·一天", 110, "约110公里(一日巡游,风景纵深)"),
    epic("硬核长途", "~180km·一天满", 180, "约180公里(硬核长途,盘山垭口)"),
}
