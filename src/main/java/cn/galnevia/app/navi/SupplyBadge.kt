package cn.galnevia.app.navi

/**
 * 沿途补给横幅的图标类别:加油 / 充电 / 天气 / 一般提示。
 */
enum class SupplyBadge {
    FUEL, CHARGE, WEATHER, NOTICE;

    companion object {
        /** 长距离无站提醒:按补给方式。 */
        fun gap(charge: Boolean): SupplyBadge = if (charge) CHARGE else FUEL

        /** 起步提示按服务端给的 kind:空档 / 汇总按补给方式,天气为天气,其余为一般提示。 */
        fun forStartNote(kind: String?, charge: Boolean): SupplyBadge = when (kind) {
            "gap", "summary" -> gap(charge)
            "weather" -> WEATHER
            else -> NOTICE
        }
    }
}
