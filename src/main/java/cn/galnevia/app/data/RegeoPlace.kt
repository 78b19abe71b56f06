/*
 * Carries one coordinate's resolved place names plus the id of its containing region; names()
 * narrows this to the three-level RegeoNames.
 */
package cn.galnevia.app.data

/**
 * 把一个坐标解析到行政区所需的字段（每字段可能为空串）。
 *
 * 所在区域的 id 放 [insideRegion]（null 表示不在任何区域内）。
 * [isEmpty] 表示五个名称字段全为空。
 */
data class RegeoPlace(
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val town: String = "",
    val street: String = "",
    val insideRegion: String? = null,
) {
    /**
     * insideRegion is not checked, so a place inside a region but with all names blank still
     * counts as empty.
     */
    val isEmpty: Boolean
        get() = province.isEmpty() && city.isEmpty() && district.isEmpty() &&
            town.isEmpty() && street.isEmpty()

    /** 只取行政区三名（不含 town、street、insideRegion）。 */
    fun names(): RegeoNames = RegeoNames(province, city, district)
}
