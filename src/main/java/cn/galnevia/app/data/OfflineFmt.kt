/*
 * Formats a byte count as a decimal-megabyte label, so 2_500_000_000 bytes gives 2.5GB.
 */
package cn.galnevia.app.data

/** 离线地图字节格式 —— MB / GB。 */
object OfflineFmt {
    fun bytes(b: Long): String {
        if (b <= 0) return "0MB"
        val mb = b / 1_000_000.0
        return when {
            mb < 1 -> "<1MB"
            mb < 1000 -> Fmt.num("%.0fMB", mb)
            else -> Fmt.num("%.1fGB", mb / 1000)
        }
    }
}
