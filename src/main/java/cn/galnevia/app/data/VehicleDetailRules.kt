/*
 * Pure rules that turn raw vehicle form input into a VehicleDetail. The plate is edited in two
 * parts, a province prefix and an alphanumeric body: splitPlate fills the editor from a stored
 * plate, and joinPlate rebuilds it from those parts. isPlateValid and build both run
 * normalizePlate, so the plate build stores is the same string the regex accepted.
 */
package cn.galnevia.app.data

/**
 * 车辆详情纯逻辑(无 Android 依赖,可单测)。
 *
 * 车牌拼装:省份简称与主体串(字母/数字)分开编辑。
 * - splitPlate(stored) 把存储的完整车牌拆成 省份+主体,供编辑区回填。
 * - joinPlate(province, rest) 把省份+用户输入的主体拼起来,供保存。
 * - isPlateValid(rawPlate) 松校验:空放行(不填);非空须以全国车牌省份简称开头并符合车牌正则。
 */
object VehicleDetailRules {
    const val DISPLACEMENT_ERROR = "排量填 1–10000 的整数"

    const val PLATE_ERROR = "车牌格式不对,例:沪C12345"

    /** 全国车牌省市区简称(不含港澳台)。 */
    const val PROVINCES =
        "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼"

    /** 省简称 + 字母 + 5-6 位字母/数字,共 7-8 位。 */
    private val PLATE = Regex("^[$PROVINCES][A-Z][A-Z0-9]{5,6}$")

    /** 归一:去空白/中间点/连字符/下划线,全角->半角,小写->大写。 */
    fun normalizePlate(raw: String): String = buildString {
        for (ch in raw) {
            // Shifting by 0xFEE0 maps full-width ASCII to half-width, for example 'Ａ' (U+FF21)
            // becomes 'A' (U+0041). This runs before the skip test so full-width hyphens are
            // dropped too.
            val c = if (ch.code in 0xFF01..0xFF5E) ch - 0xFEE0 else ch   // 全角!..~ -> 半角
            if (c.isWhitespace() || c == '　' || c == '·' || c == '・' || c == '-' || c == '_') continue
            append(if (c in 'a'..'z') c.uppercaseChar() else c)
        }
    }

    /** 仅保留字母/数字、转大写(主体串输入用,允许中途非法态)。 */
    fun sanitizeRest(raw: String): String = buildString {
        for (ch in raw) {
            val c = if (ch.code in 0xFF01..0xFF5E) ch - 0xFEE0 else ch
            val up = if (c in 'a'..'z') c.uppercaseChar() else c
            // Anything that is not A–Z or 0–9 is dropped, so a province character never survives
            // inside the body.
            if (up in 'A'..'Z' || up in '0'..'9') append(up)
        }
    }.take(7)   // 车牌主体至多 7 位,截断防粘贴超长

    /**
     * 拆存储车牌 -> (省简称, 主体串),供编辑区回填左省份/右主体。
     * 空 -> ("", "");首字符非省份简称 -> ("", 整串归一后当主体)。
     */
    fun splitPlate(plate: String?): Pair<String, String> {
        val norm = normalizePlate(plate.orEmpty())
        if (norm.isEmpty()) return "" to ""
        // For example "沪c 123·45" normalizes to "沪C12345" and splits into ("沪", "C12345").
        return if (norm[0] in PROVINCES) {
            norm.substring(0, 1) to sanitizeRest(norm.substring(1))
        } else {
            "" to sanitizeRest(norm)
        }
    }

    /** 拼存储车牌:省份 + 主体。主体为空 -> ""(清空)。 */
    fun joinPlate(province: String, rest: String): String {
        val r = sanitizeRest(rest)
        // An empty body discards the province as well, so choosing only a province saves no plate.
        return if (r.isEmpty()) "" else province + r
    }

    /** 拼装后车牌是否合法(空放行)。非空须匹全国简称正则。 */
    fun isPlateValid(raw: String): Boolean {
        val n = normalizePlate(raw)
        return n.isEmpty() || PLATE.matches(n)
    }

    /** 排量解析:""=Empty;符合 1-10000 整数 cc=Valid;其它=Invalid。 */
    sealed interface Displacement {
        data object Empty : Displacement
        data class Valid(val cc: Int) : Displacement
        data object Invalid : Displacement
    }

    fun parseDisplacement(raw: String): Displacement {
        val s = raw.trim()
        if (s.isEmpty()) return Displacement.Empty
        // "10001" passes this five-character check and is then rejected by the range test below.
        if (s.length > 5 || s.any { it !in '0'..'9' }) return Displacement.Invalid   // 防超长数字
        val v = s.toInt()   // 最多 5 位,不溢出
        return if (v in 1..10000) Displacement.Valid(v) else Displacement.Invalid
    }

    /**
     * 由表单原始输入组装 VehicleDetail(纯函数,含全部校验)。
     * - plateText 非法 -> null;displacementText 非法 -> null。
     * - power == ELECTRIC -> displacementCc 置 null(不校验数值)。
     * - 车牌与排量输入全空 -> 仍产出 detail(非 null)。
     */
    fun build(
        plateText: String,
        color: PlateColor,
        power: PowerKind,
        displacementText: String,
    ): VehicleDetail? {
        // The plate is checked before the displacement, so a bad plate returns null even for
        // electric vehicles.
        if (!isPlateValid(plateText)) return null
        val cc = if (power == PowerKind.ELECTRIC) {
            null
        } else {
            when (val d = parseDisplacement(displacementText)) {
                Displacement.Empty -> null
                is Displacement.Valid -> d.cc
                // This returns null from build itself, not just from the when branch.
                Displacement.Invalid -> return null
            }
        }
        // A blank plate is stored as null, which keeps isBlank true when nothing was filled in.
        val plate = normalizePlate(plateText).ifEmpty { null }
        return VehicleDetail(plate, color, power, cc)
    }

}
