/*
 * Builds the spoken text as comma-joined parts: the junction distance, then the emphasised lamps,
 * then the others, each group keeping its list order.
 */
package cn.galnevia.app.data

/**
 * UI/播报视图。
 * spoken 先报路口距离，再逐灯播报：倾向灯优先，余灯按原顺序。
 */
data class CruiseLightView(
    val distM: Int,
    val lamps: List<CruiseLamp>,
) {
    val spoken: String get() {
        val parts = mutableListOf<String>()
        parts += "前方路口 ${distM} 米"
        // 倾向灯优先，余灯顺序（保持原顺序）
        val sorted = lamps.filter { it.emph } + lamps.filter { !it.emph }
        for (l in sorted) {
            val c = when (l.color) {
                // FLASH skips the color's own word.
                CruiseColor.FLASH -> "黄灯闪烁"
                else -> l.color.word + "灯"
            }
            // A null seconds adds nothing, so that lamp is spoken without a countdown.
            val sec = l.seconds?.let { " $it 秒" } ?: ""
            parts += "${l.dir.spoken}$c$sec"
        }
        return parts.joinToString(",")
    }
}
