package cn.galnevia.app.data

/** 一枚属性徽标；isSurface 表示是否为路面徽标。 */
data class RouteBadge(val text: String, val isSurface: Boolean)
