package cn.galnevia.app.data

/** 海拔数据来源：GPS / 气压计 */
enum class ElevSource(val raw: String) {
    /**
     * of() compares raw exactly, so "BARO" or null falls back to GPS.
     */
    GPS("gps"), BARO("baro");

    /** 该源的 hysteresis 阈值（米） */
    val hysteresisM: Double get() = if (this == BARO) Elevation.BARO_HYSTERESIS_M else Elevation.HYSTERESIS_M

    companion object {
        /** 按 raw 查找，未匹配时回退到 GPS */
        fun of(raw: String?): ElevSource = entries.firstOrNull { it.raw == raw } ?: GPS
    }
}
