/*
 * Stand-in for the GalneVia backend's region table (v1/regions): the provinces of China and a city
 * each (more in Zhejiang), with adcodes and centres; a point belongs to the nearest city.
 */
package stubs.server

class RegionRec(val id: String, val name: String, val level: String, val parentId: String?, val lat: Double, val lon: Double)

object Regions {
    private val table = """
        110000 北京市 110100 北京市 39.904 116.407
        120000 天津市 120100 天津市 39.085 117.199
        130000 河北省 130100 石家庄市 38.042 114.514
        140000 山西省 140100 太原市 37.870 112.549
        150000 内蒙古自治区 150100 呼和浩特市 40.842 111.749
        210000 辽宁省 210100 沈阳市 41.805 123.431
        220000 吉林省 220100 长春市 43.817 125.324
        230000 黑龙江省 230100 哈尔滨市 45.803 126.535
        310000 上海市 310100 上海市 31.230 121.474
        320000 江苏省 320100 南京市 32.060 118.797
        330000 浙江省 330100 杭州市 30.274 120.155
        330000 浙江省 330700 金华市 29.079 119.647
        330000 浙江省 330800 衢州市 28.970 118.859
        330000 浙江省 331100 丽水市 28.468 119.923
        340000 安徽省 340100 合肥市 31.821 117.227
        350000 福建省 350100 福州市 26.074 119.296
        360000 江西省 360100 南昌市 28.682 115.858
        370000 山东省 370100 济南市 36.651 117.120
        410000 河南省 410100 郑州市 34.747 113.625
        420000 湖北省 420100 武汉市 30.593 114.305
        430000 湖南省 430100 长沙市 28.228 112.939
        440000 广东省 440100 广州市 23.129 113.264
        440000 广东省 440300 深圳市 22.543 114.058
        450000 广西壮族自治区 450100 南宁市 22.817 108.366
        460000 海南省 460100 海口市 20.044 110.199
        500000 重庆市 500100 重庆市 29.563 106.551
        510000 四川省 510100 成都市 30.572 104.066
        520000 贵州省 520100 贵阳市 26.647 106.630
        530000 云南省 530100 昆明市 24.880 102.833
        540000 西藏自治区 540100 拉萨市 29.652 91.172
        610000 陕西省 610100 西安市 34.341 108.940
        620000 甘肃省 620100 兰州市 36.061 103.834
        630000 青海省 630100 西宁市 36.617 101.778
        640000 宁夏回族自治区 640100 银川市 38.487 106.231
        650000 新疆维吾尔自治区 650100 乌鲁木齐市 43.825 87.617
    """.trimIndent().lines().map { it.trim().split(Regex("\\s+")) }

    val all: List<RegionRec> = buildList {
        for (r in table) {
            if (none { it.id == r[0] }) add(RegionRec(r[0], r[1], "province", null, r[4].toDouble(), r[5].toDouble()))
            add(RegionRec(r[2], r[3], "city", r[0], r[4].toDouble(), r[5].toDouble()))
        }
    }

    fun byId(id: String?): RegionRec? = all.firstOrNull { it.id == id }
    fun children(parentId: String?): List<RegionRec> = all.filter { it.parentId == parentId }

    /** The city nearest to a point. */
    fun cityAt(lat: Double, lon: Double): RegionRec =
        all.filter { it.level == "city" }.minBy { haversine(lat, lon, it.lat, it.lon) }

    fun province(city: RegionRec): RegionRec = byId(city.parentId) ?: city

    /** "省 · 市" as the cards show it (one name where both are the same). */
    fun label(city: RegionRec): String = province(city).name.let { if (it == city.name) it else "$it · ${city.name}" }

    fun json(r: RegionRec) = j(
        "id" to r.id, "adcode" to r.id, "name" to r.name, "level" to r.level, "parentId" to r.parentId,
        "centerLng" to r.lon, "centerLat" to r.lat,
    )
}
