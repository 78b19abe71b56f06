package cn.galnevia.app.ui.rally

/**
 * The header is derived on every read, never stored. For example, segments "A" and "B" give "A ·
 * B".
 */
data class TeamBarModel(
    val phase: TeamBarPhase,
    /** header 行分段 */
    val segments: List<HeaderSeg>,
    /** notice 行,可为 null */
    val notice: String?,
    /** 条上各成员的 pin */
    val pins: List<TeamBarPin>,
    /** 条的填充比例,可为 null */
    val fillRatio: Double?,
    /** 条下一行,可为 null */
    val subNote: String? = null,
    /** 告警分段 */
    val alerts: List<HeaderSeg> = emptyList(),
) {
    /** header 完整字符串,= segments 用 " · " 连接 */
    val header: String get() = segments.joinToString(" · ") { it.text }
}
