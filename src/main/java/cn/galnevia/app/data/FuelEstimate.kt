/*
 * Estimates a rough fuel cost for a ride from a user profile. basis picks one FuelBasis, and yuan,
 * text, spoken and explain all branch on that same value. Cost is metres times litres per 100 km
 * times the fixed price, divided by 100,000. An electric basis gives null from every output, so
 * callers must handle a missing figure.
 */
package cn.galnevia.app.data

import java.util.Locale

/**
 * 骑行油耗费用估算 —— 纯展示层推算。
 *
 * 口径:取车库里第一辆填了类别且非电动的车 → 按类别给一个百公里油耗,再乘固定油价;
 * 有车但全是电动 → 不估算;没有填了类别的车 → 用保底百公里油耗。是粗略参考,不是加油记录。
 */
object FuelEstimate {

    /** 固定油价(元/升)。 */
    const val YUAN_PER_LITER = 7.5

    /** 车库里没有填了类别的车时用的百公里油耗。 */
    const val FALLBACK_L_PER_100KM = 3.0

    /**
     * 解析油耗口径 —— [yuan] 与 [explain] 都只认它。
     *
     * - 填了类别的车里取**第一辆非电动** → [FuelBasis.Vehicle];
     * - 有填了类别的车但全是电动 → [FuelBasis.Electric];
     * - 没有填了类别的车 → [FuelBasis.Fallback]。
     */
    fun basis(profile: UserProfile): FuelBasis {
        // Vehicles with a blank or whitespace-only category are dropped here, so they count
        // neither as fuel nor as electric.
        val vehicles = profile.vehicles.filter { basisCategory(it).isNotEmpty() }
        // Garage order decides the result: the first non-electric entry wins even when later
        // vehicles also use fuel.
        val fuel = vehicles.firstOrNull { !isElectric(basisCategory(it)) }
        return when {
            fuel != null -> FuelBasis.Vehicle(
                name = listOf(fuel.brand.trim(), fuel.model.trim())
                    .filter { it.isNotEmpty() }.joinToString(" "),
                category = basisCategory(fuel),
                litersPer100km = litersPer100km(basisCategory(fuel)),
            )
            // Reached only when every vehicle with a category is electric.
            vehicles.isNotEmpty() -> FuelBasis.Electric
            else -> FuelBasis.Fallback
        }
    }

    /**
     * 粗估本次骑行油耗费用(元)。
     * 电动返回 null。
     */
    fun yuan(distanceM: Long, b: FuelBasis): Double? = when (b) {
        is FuelBasis.Vehicle -> distanceM * b.litersPer100km * YUAN_PER_LITER / 100_000.0
        // For example, 20,000 m × 3.0 × 7.5 / 100,000 gives 4.5 yuan, which text rounds to "5".
        FuelBasis.Fallback -> distanceM * FALLBACK_L_PER_100KM * YUAN_PER_LITER / 100_000.0
        FuelBasis.Electric -> null
    }

    /**
     * 展示串(不带单位):
     * - 电动 → null;
     * - distanceM <= 0 → "0";
     * - 0 < yuan < 1 → "<1";
     * - 否则 → 四舍五入取整。
     */
    fun text(distanceM: Long, b: FuelBasis): String? {
        val c = yuan(distanceM, b) ?: return null
        return when {
            // This is checked after the null return, so an electric basis still gives null at zero
            // distance, and negative distances also map to "0".
            distanceM <= 0L -> "0"
            c < 1.0 -> "<1"
            else -> "${Math.round(c)}"
        }
    }

    /**
     * 语音播报串:
     * - 电动 → null;
     * - distanceM <= 0 → "0 元";
     * - yuan < 1 → "不到 1 元";
     * - 否则 → "约 N 元"(四舍五入取整)。
     */
    fun spoken(distanceM: Long, b: FuelBasis): String? {
        val c = yuan(distanceM, b) ?: return null
        return when {
            distanceM <= 0L -> "0 元"
            c < 1.0         -> "不到 1 元"
            else            -> "约 ${Math.round(c)} 元"
        }
    }

    /**
     * 「这数哪来的」说明串;电动无说明(null)。
     */
    fun explain(b: FuelBasis): String? = when (b) {
        is FuelBasis.Vehicle ->
            "按车库里的「${b.name}」(${b.category})" +
                "百公里约 ${num(b.litersPer100km)} 升、油价 ${num(YUAN_PER_LITER)} 元/升估算。"
        FuelBasis.Fallback ->
            "车库里没有选了类别的车,按百公里约 ${num(FALLBACK_L_PER_100KM)} 升、油价 ${num(YUAN_PER_LITER)} 元/升估算。"
        FuelBasis.Electric -> null
    }

    /**
     * 按车型类别给百公里油耗(升),关键词匹配,按顺序取第一个命中的。
     */
    fun litersPer100km(category: String): Double = when {
        // Order matters when a category holds several keywords: a category containing both 踏板 and
        // 巡航 gets 2.5.
        category.contains("踏板") -> 2.5
        category.contains("街车") -> 3.0
        category.contains("复古") -> 3.2
        category.contains("仿赛") -> 3.5
        category.contains("ADV") || category.contains("拉力") -> 4.0
        category.contains("巡航") || category.contains("越野") || category.contains("旅行") -> 4.5
        else -> 3.0
    }

    /** 类别含「电动」即算电动车。 */
    private fun isElectric(category: String): Boolean = category.contains("电动")

    /**
     * Trimming in one place keeps filtering, electric detection and rate lookup working on the
     * same string.
     */
    private fun basisCategory(vehicle: Vehicle): String = vehicle.category.trim()

    /** 去掉多余小数位:3.0 → "3",4.5 → "4.5"。 */
    private fun num(x: Double): String =
        if (x == kotlin.math.floor(x)) x.toLong().toString()
        else String.format(Locale.ROOT, "%.1f", x)
}
