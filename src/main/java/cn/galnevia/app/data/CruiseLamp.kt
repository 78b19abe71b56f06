package cn.galnevia.app.data

/** 一盏灯。 */
data class CruiseLamp(
    val dir: CruiseDir,
    val emph: Boolean,
    val color: CruiseColor,
    val seconds: Int?,      // 秒数副文本，null=不显示（不播报）
)
