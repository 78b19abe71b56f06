package cn.galnevia.app.data

/**
 * 路线规则类型。
 *
 * - transit_forbidden / car / moto / rider_express → 对应的规则
 * - UNKNOWN = 服务端给了无法识别的规则值
 * - LEGACY_* = 服务端没给规则时,按 navEngine 回退
 */
enum class MotoRule {
    MOTO, CAR, TRANSIT_FORBIDDEN, RIDER_EXPRESS, UNKNOWN, LEGACY_MOTO, LEGACY_CAR;

    companion object {
        /**
         * [raw] 为服务端的规则值(null/空白 = 未下发)。
         * [navEngine] 在规则未下发时决定 LEGACY_MOTO 还是 LEGACY_CAR。
         */
        fun of(raw: String?, navEngine: String): MotoRule = when (raw?.ifBlank { null }) {
            "transit_forbidden" -> TRANSIT_FORBIDDEN
            "car" -> CAR
            "moto" -> MOTO
            "rider_express" -> RIDER_EXPRESS
            // Blank raw counts as not sent, so it falls back by engine instead of UNKNOWN.
            // Matching is case-sensitive: any navEngine except "moto", even empty, gives
            // LEGACY_CAR.
            null -> if (navEngine == "moto") LEGACY_MOTO else LEGACY_CAR
            else -> UNKNOWN  // 未识别的规则值
        }
    }
}
