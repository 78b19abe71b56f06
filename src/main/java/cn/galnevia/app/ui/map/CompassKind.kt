package cn.galnevia.app.ui.map

/** 罗盘形态: 指针 / 「北」字。 */
enum class CompassKind { Needle, North }
