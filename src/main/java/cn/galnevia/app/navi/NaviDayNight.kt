/*
 * Holds a three-state day/night flag: begin clears any freeze and sets the flag from a setting
 * code, and changed overwrites it with head-unit reports until freeze is called. light is true
 * only for a known day, and after freezing only a new begin makes changes count again.
 */
package cn.galnevia.app.navi

/**
 * 导航日夜状态:由设置值定初值,随车机日夜变化更新,冻结后忽略后续变化。
 */
class NaviDayNight {

    /** 当前是否白天(true=日,false=夜,null=未定)。 */
    var day: Boolean? = null
        private set

    /** 冻结后忽略新的日夜变化,直到下次 [begin]。 */
    var frozen = false
        private set

    /** 是否为浅色(仅 day 为 true 时)。 */
    val light: Boolean get() = day == true

    /** 开始:解除冻结,按设置值定初值,返回是否浅色。 */
    fun begin(setting: Int?): Boolean {
        frozen = false
        day = fromSetting(setting)
        return light
    }

    /** 车机日夜变化:已冻结返回 null;否则更新并返回是否浅色。 */
    fun changed(isDay: Boolean): Boolean? {
        if (frozen) return null
        day = isDay
        return light
    }

    /** 冻结:之后的日夜变化被忽略。 */
    fun freeze() { frozen = true }

    companion object {
        /** 设置值换算:2=日,3=夜,其余未定(null)。 */
        fun fromSetting(setting: Int?): Boolean? = when (setting) {
            2 -> true   // 浅色
            3 -> false  // 深色
            else -> null  // 其余:未定
        }
    }
}
