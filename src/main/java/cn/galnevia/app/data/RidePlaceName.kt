/*
 * Formats Chinese province and city names for display by splitting each into a core name and an
 * administrative type. Fixed tables of autonomous prefectures, prefectures, leagues and
 * province-administered counties are merged into cityTable, which cell checks first for city names
 * before falling back to suffix rules. Province names are matched against PROVINCE_SUFFIXES in
 * list order, so compound suffixes are tried before their shorter tails. gridKeys builds one key
 * list with province keys before city keys.
 */
package cn.galnevia.app.data

/**
 * 省/市二级地名的展示格式化，纯逻辑：
 * - 省只去行政后缀（长后缀优先），见 [provinceCore]；
 * - 市：自治州/地区/盟/省直辖县级行政区按表还原为核心名 + 类型，见 [cityTable]；
 *   表外的特别行政区与「市」按后缀拆分，其余原样返回。
 */
object RidePlaceName {

    /** 自治州：(原名, 展示核心名) */
    val autonomousPrefectures: List<Pair<String, String>> = listOf(
        "延边朝鲜族自治州" to "延边",
        "恩施土家族苗族自治州" to "恩施",
        "湘西土家族苗族自治州" to "湘西",
        "阿坝藏族羌族自治州" to "阿坝",
        "甘孜藏族自治州" to "甘孜",
        "凉山彝族自治州" to "凉山",
        "黔西南布依族苗族自治州" to "黔西南",
        "黔东南苗族侗族自治州" to "黔东南",
        "黔南布依族苗族自治州" to "黔南",
        "楚雄彝族自治州" to "楚雄",
        "红河哈尼族彝族自治州" to "红河",
        "文山壮族苗族自治州" to "文山",
        "西双版纳傣族自治州" to "西双版纳",
        "大理白族自治州" to "大理",
        "德宏傣族景颇族自治州" to "德宏",
        "怒江傈僳族自治州" to "怒江",
        "迪庆藏族自治州" to "迪庆",
        "临夏回族自治州" to "临夏",
        "甘南藏族自治州" to "甘南",
        "海北藏族自治州" to "海北",
        "黄南藏族自治州" to "黄南",
        "海南藏族自治州" to "海南",
        "果洛藏族自治州" to "果洛",
        "玉树藏族自治州" to "玉树",
        "海西蒙古族藏族自治州" to "海西",
        "昌吉回族自治州" to "昌吉",
        "博尔塔拉蒙古自治州" to "博尔塔拉",
        "巴音郭楞蒙古自治州" to "巴音郭楞",
        "克孜勒苏柯尔克孜自治州" to "克孜勒苏",
        "伊犁哈萨克自治州" to "伊犁",
    )

    /** 地区：(原名, 展示核心名) */
    val prefectures: List<Pair<String, String>> = listOf(
        "大兴安岭地区" to "大兴安岭",
        "阿里地区" to "阿里",
        "阿克苏地区" to "阿克苏",
        "喀什地区" to "喀什",
        "和田地区" to "和田",
        "塔城地区" to "塔城",
        "阿勒泰地区" to "阿勒泰",
    )

    /** 盟：(原名, 展示核心名) */
    val leagues: List<Pair<String, String>> = listOf(
        "兴安盟" to "兴安",
        "锡林郭勒盟" to "锡林郭勒",
        "阿拉善盟" to "阿拉善",
    )

    /** 省直辖县级行政区：(原名, 展示核心名, 类型) */
    val provinceAdministered: List<Triple<String, String, String>> = listOf(
        Triple("神农架林区", "神农架", "林区"),
        Triple("定安县", "定安", "县"),
        Triple("屯昌县", "屯昌", "县"),
        Triple("澄迈县", "澄迈", "县"),
        Triple("临高县", "临高", "县"),
        Triple("白沙黎族自治县", "白沙", "县"),
        Triple("昌江黎族自治县", "昌江", "县"),
        Triple("乐东黎族自治县", "乐东", "县"),
        Triple("陵水黎族自治县", "陵水", "县"),
        Triple("保亭黎族苗族自治县", "保亭", "县"),
        Triple("琼中黎族苗族自治县", "琼中", "县"),
    )

    /** 省级行政后缀，长后缀优先 */
    private val PROVINCE_SUFFIXES = listOf(
        "维吾尔自治区", "壮族自治区", "回族自治区",
        "自治区",
        "特别行政区",
        "省", "市",
    )

    /** 省名核心：砍掉第一个匹配的行政后缀，不带类型。 */
    fun provinceCore(s: String): String {
        for (suffix in PROVINCE_SUFFIXES) {
            // The first match wins, so order matters: "广西壮族自治区" hits "壮族自治区" and yields "广西",
            // whereas trying "自治区" first would leave "广西壮族". A name equal to a suffix comes back
            // empty.
            if (s.endsWith(suffix)) return s.dropLast(suffix.length)
        }
        return s
    }

    /** 展示格：[name] 核心名 + [kind] 行政级后缀（null = 无类型单名） */
    data class Cell(val name: String, val kind: String?)

    /** 市级原名 → 展示格 */
    val cityTable: Map<String, Cell> = buildMap {
        autonomousPrefectures.forEach { (raw, core) -> put(raw, Cell(core, "州")) }
        prefectures.forEach { (raw, core) -> put(raw, Cell(core, "地区")) }
        leagues.forEach { (raw, core) -> put(raw, Cell(core, "盟")) }
        /**
         * A raw name present in more than one table would keep the cell from the last put.
         */
        provinceAdministered.forEach { (raw, core, type) -> put(raw, Cell(core, type)) }
    }

    /** 原始地名 → 展示格；[province] 为 true 时按省级处理，否则按市级。 */
    fun cell(raw: String, province: Boolean): Cell {
        if (province) {
            for (s in PROVINCE_SUFFIXES) {
                // The length check keeps a bare suffix such as "省" from becoming an empty name; it
                // falls through to Cell(raw, null).
                if (raw.endsWith(s) && raw.length > s.length) {
                    // 各类民族自治区统一标为「自治区」
                    val type = if (s.endsWith("自治区")) "自治区" else s
                    // For example, "新疆维吾尔自治区" becomes Cell("新疆", "自治区").
                    return Cell(provinceCore(raw), type)
                }
            }
            return Cell(raw, null)
        }
        // The table lookup runs before the suffix rules, so "神农架林区" gives Cell("神农架", "林区").
        val hit = cityTable[raw]
        if (hit != null) return hit
        // The length must exceed the 5-character suffix, so a core is left: "香港特别行政区" gives
        // Cell("香港", "特别行政区").
        if (raw.endsWith("特别行政区") && raw.length > 5) return Cell(provinceCore(raw), "特别行政区")
        // For example, "杭州市" gives Cell("杭州", "市"), while a bare "市" falls through.
        if (raw.endsWith("市") && raw.length > 1) return Cell(raw.dropLast(1), "市")
        return Cell(raw, null)
    }

    /** 拼格键：省格 `p:`、市格 `c:`，省在前。 */
    fun gridKeys(provinces: List<String>, cities: List<String>): List<String> =
        provinces.map { "p:$it" } + cities.map { "c:$it" }
}
