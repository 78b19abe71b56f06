/*
 * Turns one route-planning failure (code plus the SDK's raw text) into an Info holding a kind, a
 * user-facing message and an optional note for falling back to a car route. It also renders a
 * one-line log summary. classify tries four steps in a fixed order: a motorbike-permission test on
 * the trimmed text (delegated to NaviPlanMode), then the code table in lookup, then keyword hints
 * in the text, and finally an UNKNOWN fallback. breadcrumb takes an Info that classify has already
 * produced. The object keeps no state.
 */
package cn.galnevia.app.navi

/**
 * 算路失败 → 用户话术 + 是否可降级 + 打点用的单行摘要。
 *
 * 本对象无 Android 依赖（字符串常量 + 纯函数）。
 */
object NaviPlanFailure {

    /** 摩托权限失败时的标准委婉话术。 */
    const val MOTO_PERMISSION_NOTE =
        "摩托路线没算出来,已按汽车规划;路上可能有禁摩路段,请留意现场标志"

    /**
     * 可懂分类。[kind] 是失败类别；[message] 是给用户看的动作化话术（说明"为什么 + 怎么做"）；
     * [degradeNote] 非空时是降级到汽车路线时给用户的提示；[code] 回带原 code 供打点/日志。
     */
    data class Info(
        val code: Int,
        val name: String,
        val kind: Kind,
        val message: String,
        val degradeNote: String?,
    ) {
        /** 认不出的失败可能意味着摩托路线不可用。 */
        val mayIndicateMotoUnavailable: Boolean get() = kind == Kind.UNKNOWN
    }

    /**
     * breadcrumb prints each label after the Info name, so renaming a label changes log lines.
     */
    enum class Kind(val label: String) {
        /** 摩托车无使用权限。 */
        MOTO_PERMISSION("摩托权限"),

        /** 网络 / 定位 / 引擎未就绪等环境问题。 */
        ENVIRONMENT("环境"),

        /** 天配额用完了（非用户次数问题，明天再试）。 */
        QUOTA("配额"),

        /** 起终点没设好 / 距离太近 / 坐标出错（重新选一次）。 */
        BAD_INPUT("参数"),

        /** 上次算路还在收尾（稍等再试）。 */
        WAIT_A_MOMENT("等一会"),

        /** 当前区域无路网数据（换个点或稍后再试）。 */
        DATA_MISSING("数据"),

        /** 路线检索失败。 */
        SEARCH("检索"),

        /** 超出国内地图服务范围。 */
        INTERNATIONAL("国际"),

        /**
         * Only the final fallback in classify produces this kind, and it is the only kind for
         * which mayIndicateMotoUnavailable is true.
         */
        UNKNOWN("认不出"),
    }

    /**
     * 把一次算路失败的码（+ SDK 原话）归纳成 [Info]。
     *
     * @param code 算路失败码。
     * @param subCode 服务端补充码，这里不参与归类。
     * @param text SDK 给的原话；码表认不出时按其中的网络 / 定位词给提示。
     */
    fun classify(code: Int, subCode: Int, text: String?): Info {
        // A null text becomes an empty string here. Because of the trim, text made only of
        // whitespace also counts as empty in sdkTextHint.
        val s = text?.trim().orEmpty()
        // ── 摩托权限：最高优先级 ──
        if (NaviPlanMode.isMotorPermissionFailure(s)) {
            // This check runs before the code table, so a permission phrase wins even for a known
            // code. For example, code 5000 with such a text yields MOTO_PERMISSION, not BAD_INPUT.
            return Info(
                code, "无摩托车使用权限", Kind.MOTO_PERMISSION,
                message = "摩托路线没算出来,已按汽车规划;路上可能有禁摩路段,请留意现场标志",
                degradeNote = MOTO_PERMISSION_NOTE,
            )
        }
        // ── 已知码表 ──
        lookup(code)?.let { return it }
        // ── 未知码：若 SDK 原话里有网络 / 定位词则展示原话加提示，否则兜底 ──
        sdkTextHint(s)?.let { hint ->
            return Info(code, "SDK 原话", Kind.ENVIRONMENT, hint, degradeNote = null)
        }
        // This fallback embeds the code. Code 7, for example, produces "错误码 7" in both message and
        // degradeNote, and its degradeNote is always non-null.
        return Info(
            code, "未知", Kind.UNKNOWN,
            message = "这次没能规划出路线(错误码 $code)。返回后再试一次;反复出现请把这个错误码发给我们。",
            degradeNote = "这次摩托路线没算出来(错误码 $code),先按汽车路线规划…",
        )
    }

    /** 中文码表；认不出的码返回 null。 */
    @Suppress("CyclomaticComplexMethod")
    private fun lookup(code: Int): Info? = when (code) {
        // Of the table entries, only this one and 5100 have a non-null degradeNote. Every other
        // known code gives null.
        302 -> Info(code, "天配额超限制", Kind.QUOTA,
            "今天摩托算路的服务额度用完了(不是你的次数问题),请明天再试。",
            "今天摩托算路的服务额度用完了,先按汽车路线规划…")
        5000 -> Info(code, "请设置完整的起终点", Kind.BAD_INPUT,
            "起点或终点没设置完整,规划不了路线。返回后重新选一次起终点。", null)
        5001 -> Info(code, "节点输入有误", Kind.BAD_INPUT,
            "起终点或途经点里有一个坐标不对,规划不了路线。返回后重新选一次。", null)
        5002 -> Info(code, "节点之间距离太近", Kind.BAD_INPUT,
            "起点和终点离得太近,规划不出路线。换一个远一点的终点再试。", null)
        5051 -> Info(code, "起点失败", Kind.BAD_INPUT,
            "起点没能设置成功,规划不了路线。返回后重新选一次起点。", null)
        5052 -> Info(code, "设置终点失败", Kind.BAD_INPUT,
            "终点没能设置成功,规划不了路线。返回后重新选一次终点。", null)
        5030 -> Info(code, "网络不可用", Kind.ENVIRONMENT,
            "当前没有网络,无法规划路线。连上网络后再试。", null)
        5031 -> Info(code, "网络异常", Kind.ENVIRONMENT,
            "当前没有网络,无法规划路线。连上网络后再试。", null)
        5200 -> Info(code, "获取地理位置失败", Kind.ENVIRONMENT,
            "拿不到当前位置,无法规划路线。到空旷处等 GPS 定位后再试。", null)
        5201 -> Info(code, "定位服务未开启", Kind.ENVIRONMENT,
            "定位服务未开启。请在系统设置里打开定位,再回来重试。", null)
        5056 -> Info(code, "引擎未初始化", Kind.ENVIRONMENT,
            "导航还没准备好,请退出 App 重新打开后再试。", null)
        5059 -> Info(code, "导航引擎对象没起来", Kind.ENVIRONMENT,
            "导航还没准备好,请退出 App 重新打开后再试。", null)
        5050 -> Info(code, "无法发起算路", Kind.ENVIRONMENT,
            "这次没能把算路请求发出去。返回后再试一次;反复出现就退出 App 重新打开。", null)
        5053 -> Info(code, "离线模式无法使用躲避拥堵", Kind.ENVIRONMENT,
            "离线地图下用不了躲避拥堵。关掉偏好里的「躲避拥堵」,或连上网络后再试。", null)
        // Reuses the message of 5051 and 402, so these three cases read the same to the user.
        5500 -> Info(code, "起点仍是占位名「我的位置」", Kind.BAD_INPUT,
            "起点没能设置成功,规划不了路线。返回后重新选一次起点。", null)
        5054 -> Info(code, "上次算路取消了,需要等一会", Kind.WAIT_A_MOMENT,
            "上一次算路还在收尾,稍等几秒再试一次(别连着点)。", null)
        5055 -> Info(code, "行政区域数据没有", Kind.DATA_MISSING,
            "这一带的路网数据还没准备好,规划不出路线。换个起终点或稍后再试。", null)
        5057 -> Info(code, "light检索未成功发送", Kind.SEARCH,
            "路线检索没能发出去。返回后再试一次;反复出现请检查网络。", null)
        5100 -> Info(code, "检索失败", Kind.SEARCH,
            "路线检索失败,没能规划出路线。返回后再试一次;反复出现请检查网络。",
            "摩托路线检索失败,先按汽车路线规划…")
        5400 -> Info(code, "不支持国际算路", Kind.INTERNATIONAL,
            "这条路线超出了国内地图服务范围。起点和终点都要在中国大陆境内才能规划。", null)
        402 -> Info(code, "没设起点", Kind.BAD_INPUT,
            "起点没能设置成功,规划不了路线。返回后重新选一次起点。", null)
        403 -> Info(code, "没设终点", Kind.BAD_INPUT,
            "终点没能设置成功,规划不了路线。返回后重新选一次终点。", null)
        404 -> Info(code, "坐标错误", Kind.BAD_INPUT,
            "起终点或途经点里有一个坐标不对,规划不了路线。返回后重新选一次。", null)
        406 -> Info(code, "算路取消", Kind.WAIT_A_MOMENT,
            "上一次算路还在收尾,稍等几秒再试一次(别连着点)。", null)
        in 413..418 -> Info(code, "起终点离路太远", Kind.BAD_INPUT,
            "起点或终点离可通行的道路太远,规划不了路线。挪到路边再选一次。", null)
        // when branches are tried top to bottom, so 419, just past the 413..418 range, needs its
        // own branch.
        419 -> Info(code, "起点、途经点、终点距离太近", Kind.BAD_INPUT,
            "起点和终点离得太近,规划不出路线。换一个远一点的终点再试。", null)
        420 -> Info(code, "数据缺失", Kind.DATA_MISSING,
            "这一带的路网数据还没准备好,规划不出路线。换个起终点或稍后再试。", null)
        450 -> Info(code, "网络不可用", Kind.ENVIRONMENT,
            "当前没有网络,无法规划路线。连上网络后再试。", null)
        9000 -> Info(code, "不支持该地区算路", Kind.DATA_MISSING,
            "这一带的路网数据还没准备好,规划不出路线。换个起终点或稍后再试。", null)
        else -> null
    }

    /**
     * 未知码：从 SDK 原话里找网络 / 定位相关的词，命中则在原话后补一句该怎么做；
     * 原话为空或都没命中时返回 null。网络词先于定位词检查。
     */
    private fun sdkTextHint(s: String): String? {
        // Returning null for empty text sends classify on to the UNKNOWN fallback.
        if (s.isEmpty()) return null
        // 网络类：连上网络后再试一次
        val netHit = listOf("网络", "断网", "无网", "连接失败", "连接不可用", "连接中断", "请开启网络")
            .any { s.contains(it) }
        // Network words are checked first. A text containing both "网络" and "定位" therefore gets the
        // network hint.
        if (netHit) return "$s(连上网络后再试一次)"
        // 定位类：到空旷处等定位稳定后再试
        val gpsHit = listOf("定位", "位置信息", "GPS", "卫星")
            .any { s.contains(it) }
        if (gpsHit) return "$s(到空旷处等定位稳定后再试一次)"
        // If no word matches, the raw text is dropped and classify falls through to UNKNOWN.
        return null
    }

    /**
     * 失败打点的单行摘要：把失败码、分类、车型、处置方式、服务端码和 SDK 原话
     * （超过 120 字截断）焊在同一行。
     */
    fun breadcrumb(f: Info, vehicleIsMoto: Boolean, willDegrade: Boolean, subCode: Int, sdkText: String?): String {
        // Text over 120 characters keeps its first 120 and gains "…", for 121 in total. Text of
        // exactly 120 is left unchanged. Length counts UTF-16 units.
        val note = sdkText?.trim().orEmpty().let { if (it.length > 120) it.take(120) + "…" else it }
        // subCode is logged as given, even though classify ignores it. Empty SDK text is shown as
        // "(没给)".
        return "算路失败 code=${f.code}(${f.name}·${f.kind.label}) 车型=${if (vehicleIsMoto) "摩托" else "汽车"} 处置=${if (willDegrade) "降级汽车" else "直说原因"} 服务端码=$subCode SDK原话=${note.ifEmpty { "(没给)" }}"
    }
}
